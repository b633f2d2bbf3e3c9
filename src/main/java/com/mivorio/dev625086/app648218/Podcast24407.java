/*
 * Shows one podcast playlist in a RecyclerView and drives playback, downloads, ringtone export and
 * a track-info dialog for its rows. The list is either built at once from resource arrays or
 * obtained from Podcast24407_PlaylistManager, a service that is asked by intent to load, expand or
 * save a JSON file and that replies through local broadcasts. Playback goes through AudioService
 * and downloads go through AudioCacheService. onStart binds both services and registers four
 * receivers, and onStop unbinds and unregisters them again. Per-row context menus are built from
 * cache status and playback state, and each selection is routed back by its menu group id.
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

/**
 * The screen is its own listener for the transport buttons, for episode clicks and for row context
 * menus; refreshList passes this instance three times to the PlaylistAdapter constructor, so these
 * callbacks arrive here from the adapter.
 */
public class Podcast24407 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnEpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for context-menu items. Each item is added with one of these as its group and the
     * row position as its item id, and onContextItemSelected switches on the group. SET_RINGTONE
     * (1), SET_NOTIFICATION (2) and SET_ALARM (3) are also used as permission request codes.
     * requestStoragePermission matches them by the literals 1, 2 and 3, and
     * onRequestPermissionsResult matches them by name, so changing these values breaks the
     * permission flow.
     */
    private static final int DOWNLOAD_TRACK_GROUP_ID = 12;
    private static final int SHARE_TRACK_GROUP_ID = 4;
    private static final int SET_RINGTONE_GROUP_ID = 1;
    private static final int SET_NOTIFICATION_GROUP_ID = 2;
    private static final int SET_ALARM_GROUP_ID = 3;
    private static final int DOWNLOAD_TRACK_AND_PLAY_GROUP_ID = 11;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int STREAM_TRACK_GROUP_ID = 14;
    private static final int PLAY_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int REWIND_TRACK_GROUP_ID = 18;
    private static final int DELETE_FILE_GROUP_ID = 19;
    private static final int TRACK_INFO_GROUP_ID = 6;
    /**
     * Request code for the system write-settings screen that requestWriteSettings opens;
     * onActivityResult recognises the return by this value and then continues the stored ringtone
     * request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs. showDialog creates each one once in onCreateDialog, and
     * onPrepareDialog runs on every show, which is where the progress dialog starts its fetch and
     * the info dialog fills its views.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Wraps buildPlayIntent in a service PendingIntent for the download-and-play menu item, which
     * hands it to the cache service to fire later. The caller supplies a fresh requestID, so two
     * rows do not collapse into one entry, and FLAG_IMMUTABLE keeps the extras as built here.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int trackIndex,
                                                String trackTitle,
                                                int requestID) {
        return PendingIntent.getService(context, requestID, buildPlayIntent(context, playlist, trackIndex, trackTitle), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id when there is a playlist, the playlist manager prefix and the title when it is
     * non-empty. It also nests a second PendingIntent that asks the playlist manager to load
     * Podcast24407_playlist.json, the file name that loadPlaylist and savePlaylist use as well.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int trackIndex,
                                          String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this screen writes into audioService.playerType
        // everywhere it hands the playlist over.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24407_PlaylistManager.getPrefix());

        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", trackTitle);
        }

        // The nested loader PendingIntent takes its own code from RequestCodes.next(), so it stays
        // distinct from the outer play PendingIntent and from loader intents built for other rows.
        Intent loaderIntent = Podcast24407_PlaylistManager.createLoadIntent(context, "Podcast24407_playlist.json");
        PendingIntent loaderPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loaderIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loaderPendingIntent);

        return intent;
    }

    /**
     * Gates the Download and Download-and-play items in onCreateItemContextMenu; it is static, so
     * it applies to every instance of this screen.
     */
    private static boolean allowDownloadMenu = true;
    /**
     * Created once in the static initializer and shared by all instances; isParentReachable asks
     * it whether the "material" parent can be reached from this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    static {
        parentChecker = new ParentChecker();
    }

    /**
     * The list shown on screen. It is null until onCreate builds it or a manager broadcast
     * delivers it, which is why almost every handler checks it. onServiceConnected may replace it
     * with the service's own instance, so that both sides then share one object.
     */
    private Playlist playlist;
    /**
     * True when the track-type and track-file resource arrays exist. In that case the playlist
     * comes from the manager service rather than being built directly, it is saved in onStop, it
     * is reloaded or re-expanded in onRestart, and the value survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The row whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * saved as a parcelable so that a recreated screen restarts the fetch, and cleared once the
     * result arrives, when the fetch is cancelled or in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The trackInfo strings are what onPrepareDialog writes into the info dialog. A null or empty
     * value hides that section's heading, divider and text. All of them are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live view in
     * onSaveInstanceState and applied again in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The running fetch task. Cancelling the progress dialog and onDestroy both call cancel(true)
     * on it and then drop it.
     */
    TrackInfoTask trackInfoLoader;
    private View trackInfoView;
    /**
     * A stream URL that isNewHtml treats as not new. When a stream row's URL equals it,
     * onPrepareDialog skips the remote fetch and shows the row's own title and description. It is
     * volatile, so a write made on any thread is seen by the next read, and it survives recreation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so that
     * onCreateOptionsMenu expands the item once the menu is built. hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Looked up lazily by setStatusText. onStop and playTrack reset it to null, so the next status
     * update looks the view up again.
     */
    private TextView trackTitleView;
    private CacheSource cacheListener;

    /**
     * True while the info dialog is meant to be visible. The dialog's OK button and cancel clear
     * it. It is saved across recreation, and when it is restored as true, onCreate loads the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet; onCreate then asks AppUtils for the theme, and the share fallback
     * text uses the result to pick the app name.
     */
    int themeIndex = -1;
    private boolean allowNotificationRequest = true;
    private boolean allowRingtoneRequest = true;
    private boolean allowAlarmRequest = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The permission step in progress (a SET_*_GROUP_ID value) and the row it applies to. They
     * carry the request across the asynchronous dialogs and system screens, -1 means none, and
     * every outcome of the flow resets both values.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionSlot = -1;
    /**
     * Starting and bound flags together keep onStart from binding a service twice. onStop clears
     * both flags when it unbinds.
     */
    private boolean cacheServiceStarting;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate, before onStart registers the four receivers with it; onStop unregisters
     * them through the same instance.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;

    /**
     * First step of setting a ringtone once write-settings access exists. The request and slot are
     * stored, and then, without storage permission, either a rationale dialog is shown whose OK
     * button requests the permission, or the permission is requested directly. The grant comes
     * back in onRequestPermissionsResult, which reads the stored slot. With the permission already
     * granted, the ringtone is set at once.
     */
    private void requestStoragePermission(int requestCode, int slot) {
        pendingPermissionRequest = requestCode;
        pendingPermissionSlot = slot;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the requestCode
                                        // parameter; both hold the same value unless another
                                        // request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Podcast24407.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later
                                        // onActivityResult or permission result cannot act on a
                                        // stale row.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionSlot = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionSlot = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The literals are the SET_*_GROUP_ID values. For example, code 2
            // (SET_NOTIFICATION_GROUP_ID) sets the row as the notification sound. Any other code
            // sets nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(slot, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(slot, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(slot, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionSlot = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast24407_playlist.json with the given maximum
     * age. onCreate passes 0 when a track-info dialog or fetch was restored and
     * DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise. The outcome arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.action.LOAD",
                null,
                Podcast24407.this,
                Podcast24407_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
                "Podcast24407_playlist.json");

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private int unsetPosition = -536870913;
    private int unsetPositionAlt = -536870913;
    /**
     * Set when the binding connects and cleared in onDestroy. Until the first connection it is
     * null, which is why every use is guarded.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Always OFF, so every playlist this screen builds, loads or expands starts with repeat off,
     * even if a repeat mode was set on the list it replaces.
     */
    private Playlist.RepeatMode getPlaybackRepeat() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Takes the shuffle mode from the current playlist, then from the service, and falls back to
     * SEQUENTIAL. Because a loaded or expanded list is given this value before it replaces the
     * current one, the shuffle setting carries over from the old list to the new one.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Receives the result of a fetch. It drops the loader and the pending item at once, then posts
     * the dialog work to uiHandler: the progress dialog is removed, the fields are filled and the
     * info dialog is shown, so that all dialog calls run on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        // uiHandler is created with the activity on its main thread, so runnables posted through
        // it run on the UI thread.
        final Handler handler = uiHandler;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The check against StreamInfo.empty() compares references, so only that exact
                    // instance, or null, takes the title-only path. An empty stream section is
                    // then hidden by onPrepareDialog.
                    if ((info == null)||(info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // Example: title "Ep 1" with now-playing "Live set" becomes "Ep 1", a
                        // blank line, then "Live set"; an empty now-playing leaves just "Ep 1".
                        if (info.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted from the StreamInfo counts.
                        trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSep + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Artist, album and year are blanked and the scroll is reset, so showDialog's
                    // onPrepareDialog hides those sections and opens the text at its top.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24407TrackInfoLoadedCallback, Podcast24407TrackInfoFallbackTask) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void hideTrackInfoLoading() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void showTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do once the fields are filled: showDialog(DIALOG_TRACK_INFO) runs onPrepareDialog,
     * which fills the dialog's views from them.
     */
    void clearTrackInfoFields() {
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the activity, the main thread,
     * so showTrackInfo and onPrepareDialog can post UI work to it from anywhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Applies a repeat mode to the service and to the playlist, persists its name under
     * REPEAT_MODE in the "com.mivorio.dev625086.app648218.SoundBoardActivity" preferences, and
     * shows the message only when it is non-empty. The options-menu items pass null, so they
     * change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on this thread; the boolean it returns is not
                // checked.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if (message != null && message.length() > 0) {
                // One Toast is reused, so quick repeated taps replace the text instead of queueing
                // several toasts.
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

    private Toast toast = null;
    /**
     * The same click listener is attached to both buttons and tells them apart by the which
     * argument; the cancel listener covers back presses and taps outside the dialog, which press
     * neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null path and for the path stored in lastBadHtml, true otherwise. For example,
     * with lastBadHtml "a.pls", "a.pls" gives false and "b.pls" gives true.
     */
    private boolean isNewHtml(String pathname) {
        return (pathname != null)&&(!pathname.equals(lastBadHtml));
    }

    /**
     * When AudioService binds, this connection reconciles playlists. A non-empty service list that
     * is the same playlist replaces the local one, so both share the current index and modes. A
     * null or empty service list receives the local one instead. A different non-empty playlist is
     * left playing. A cache sync then runs, and a requested autoplay starts at most once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder must be a ServiceBinder; the service is read from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // The adapter is switched to the service's instance too; otherwise the rows would
                // keep showing the old object's current index.
                if ((serviceList != null)&&(serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // The sync also runs when the cache service connects. Whichever of the two
                // connections arrives second runs it with both services present; until then the
                // task finds no cache service and changes nothing.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A specific autoPlayTrack takes precedence over autoPlayPending. Both are cleared
                // after use so the track starts only once per launch. As in refreshList, it starts
                // only when the service is stopped, or paused on another list.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another screen's list, so playing is false and
                // mayStart is true, and the requested track starts; when the service is paused on
                // this list, mayStart is false and nothing restarts.
                boolean mayStart = audioService.isStopped()||((audioService.isPaused())&&(!playing));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
            // current track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private boolean autoPlayPending;

    /**
     * When the cache service binds, it is pointed at the shared "audio_cache.dat" and this
     * screen's "Podcast24407_cache.dat" is merged into it, the same two calls onStart makes when
     * the service is already bound. Caching is enabled for the player if it is playing this list,
     * the adapter gets the cache as its source for row status, and a sync task is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24407_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(serviceList)) {
                        audioService.setCacheEnabled(true);
                    }
                }
            }
            // The adapter may still be null if the playlist has not arrived; refreshList then
            // passes cacheService when it creates the adapter.
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setCacheSource(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Removing the cache source stops the rows from querying a service that is gone.
            cacheServiceBound = false;
            cacheListener = null;
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setCacheSource(null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, which makes the elapsed time
     * blink; nothing happens before the time view has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and the time label. A position of -1 shows
     * "0:00". The updater re-posts itself every 1000 ms only while the service reports playing, so
     * the loop ends at pause or stop and has to be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null)&&(seekBar != null)) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);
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
     * Read from PodcastPreferences in every onStart, so a change made on the preferences screen
     * applies when the user comes back.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Opens the episode screen for a row. Negative positions, such as a row with no adapter
     * position, are ignored. The playlist object is published through
     * Podcast24407_PlaylistManager.setCurrentPlaylist and only the index is sent as TRACK_INDEX,
     * and the launch goes through AdLoader.launch instead of a plain startActivity.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24407_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24407_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Lower-cases "Podcast" and returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuPosition) {

        // Builds the row menu only for a valid index. Every item carries the row position as its
        // item id, which onContextItemSelected reads back.
        if ((playlist != null) && (playlist.isValidIndex(menuPosition))) {
            AudioItem menuItem = playlist.getItem(menuPosition);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a cache service only ringtone, notification, alarm, Share and track info
            // are offered.
            if (cacheService != null) {
                // canPlay is true only when the service is playing this playlist and the row is
                // its active index; the pause, stop and rewind items depend on it.
                boolean canPlay = (((audioService != null)&&(playlist.isSamePlaylist(audioService.getPlaylist())))
                        ? (playlist.isActiveIndex(menuPosition))
                        : false);
                // The downloadable branch below decides by cache status and by the service's
                // playing and paused flags; the other branch uses this playbackState snapshot on
                // the playlist.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // downloadable track that is not in the cache yet
                boolean downloadable = ((menuItem != null)
                        && (menuItem.isDownloadable())
                        && (!menuItem.isLocalFile())
                        && (!cacheService.hasCachedFile(menuItem.url)));
                if (downloadable) {
                    if (allowDownloadMenu) {
                        boolean allowed = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(menuItem.url);
                            // Example: status NONE or STOPPED allows the download items; QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING hides both. STREAMING still
                            // allows plain Download but drops Download-and-play.
                            allowed = ((status != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING));
                        }
                        if (allowed) {
                            if (cacheService.getStatus(menuItem.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_TRACK_AND_PLAY_GROUP_ID,
                                        menuPosition,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_TRACK_GROUP_ID,
                                    menuPosition,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the status is exactly DOWNLOADING.
                    boolean downloading = false;
                    String pathName = menuItem.url;
                    if (cacheService != null) {
                        downloading = (cacheService.getStatus(pathName) == CacheItem.CacheStatus.DOWNLOADING);
                    }
                    if (downloading) {
                        menu.add(CANCEL_DOWNLOAD_GROUP_ID,
                                menuPosition,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String pathname = menuItem.url;
                    boolean streaming = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(pathname);
                        // Despite its name, this flag means that Stream may be offered: no stream,
                        // download or playback is in progress for the URL and no download has
                        // finished. For example, a QUEUED row gets Stream but not Download.
                        streaming = ((status != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING));
                    }
                    if (streaming) {
                        menu.add(STREAM_TRACK_GROUP_ID,
                                menuPosition,
                                0,
                                R.string.audio_context_menu_stream);
                    }
                    if ((canPlay)&&(audioService.isPlaying())) {
                        menu.add(PAUSE_TRACK_GROUP_ID,
                                menuPosition,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop needs this list's active row to be playing or paused, and rewind
                    // additionally needs a position above 0. Otherwise, rewind depends on the
                    // position the cache saved for the URL.
                    if ((canPlay)&&((audioService.isPlaying())||(audioService.isPaused()))) {
                        menu.add(STOP_TRACK_GROUP_ID,
                                menuPosition,
                                0,
                                R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(REWIND_TRACK_GROUP_ID,
                                    menuPosition,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getSavedPosition(menuItem.url) > 0) {
                            menu.add(REWIND_TRACK_GROUP_ID,
                                    menuPosition,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Rows that are not downloadable, or are already cached, get Play unless this
                    // row is the one currently playing.
                    if ((canPlay)&&(playbackState == AudioService.PlaybackState.Playing)) {
                    } else {
                        menu.add(PLAY_TRACK_GROUP_ID,
                                menuPosition,
                                0,
                                R.string.audio_context_menu_play);
                    }

                    if (canPlay) {
                        // Pause is shown while playing or preparing, Stop in any state except
                        // stopped, and Rewind once the player has moved past 0.
                        if ((playbackState == AudioService.PlaybackState.Playing)||(playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(PAUSE_TRACK_GROUP_ID,
                                    menuPosition,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_TRACK_GROUP_ID,
                                    menuPosition,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(REWIND_TRACK_GROUP_ID,
                                    menuPosition,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getSavedPosition(menuItem.url) > 0) {
                            menu.add(REWIND_TRACK_GROUP_ID,
                                    menuPosition,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache holds a file for the URL.
                    if ((menuItem != null)&&(cacheService.hasCachedFile(menuItem.url))) {
                        menu.add(DELETE_FILE_GROUP_ID,
                                menuPosition,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // The ringtone, notification, alarm, share and info items follow the cache-dependent
            // items and are added whether or not a cache service is bound.
            if (allowRingtoneRequest) {
                menu.add(SET_RINGTONE_GROUP_ID,
                        menuPosition,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationRequest) {
                menu.add(SET_NOTIFICATION_GROUP_ID,
                        menuPosition,
                        0,
                        R.string.audio_context_menu_notification);
            }
            if (allowAlarmRequest) {
                menu.add(SET_ALARM_GROUP_ID,
                        menuPosition,
                        0,
                        R.string.audio_context_menu_alarm);
            }
            if (allowShare) {
                menu.add(SHARE_TRACK_GROUP_ID,
                        menuPosition,
                        0,
                        R.string.audio_context_menu_share);
            }
            menu.add(TRACK_INFO_GROUP_ID,
                    menuPosition,
                    0,
                    R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title from resources is the name reported for analytics.
        return getString(R.string.Podcast24407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen. The result code is ignored
     * and the current state is checked instead: with access granted, the stored request continues
     * to the storage permission step, and without it the pending request is dropped. Other request
     * codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1)&&(pendingPermissionSlot != -1)) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionSlot);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionSlot = -1;
                }
                break;
        }
        // The superclass is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play hands the playlist to the service and starts the current
     * index. Pause and stop send the service's own actions. Previous and next go to the service
     * while it plays this list, and otherwise only move the playlist's current row and redraw.
     * Shuffle and repeat change modes and confirm with a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // The play action and service class come from the bound service, so the intent
                // matches whatever AudioService reports.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // Without a playlist, index 0 is sent.
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24407");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        Podcast24407.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Podcast24407.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next change only the selection while this list is not playing; nothing
            // starts until Play is pressed.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(),
                            null,
                            Podcast24407.this,
                            audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(),
                        null,
                        Podcast24407.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String message;
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            // The playlist is the service's too while it plays this playlist.
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // Same lazy, reused Toast as in setRepeatMode; here it is used without a null check
            // after creation.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step through
            // setRepeatMode. Without a playlist, the cycle starts from OFF.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means the item was
        // not created there and goes to the superclass.
        int menuItem = item.getItemId();
        if (menuItem == -1) {
            return super.onContextItemSelected(item);
        }

        // Every listed group returns true even when its guard does nothing; only unknown groups
        // reach the superclass.
        switch (item.getGroupId()) {
            case STREAM_TRACK_GROUP_ID:
            case PLAY_TRACK_GROUP_ID:
                // Stream and Play share playTrack, which also resumes from the position the cache
                // saved.
                playTrack(menuItem);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24407");
                break;
            case PAUSE_TRACK_GROUP_ID:
                if (audioService != null) {
                    // Pause and stop act only when this list is playing and the row is its active
                    // index; a stale menu on another row does nothing.
                    if ((playlist != null)&&(playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (playlist.isActiveIndex(menuItem)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Podcast24407.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case STOP_TRACK_GROUP_ID:
                if (audioService != null) {
                    if ((playlist != null)&&(playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (playlist.isActiveIndex(menuItem)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Podcast24407.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case REWIND_TRACK_GROUP_ID:
                // Rewind on the active row seeks the player to 0 and clears the saved progress. On
                // any other row only the saved progress is cleared, so the next playTrack sends
                // SEEK_TO 0.
                boolean modified = false;
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isActiveIndex(menuItem))) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(menuItem), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        // Clearing the saved progress also removes the Rewind item, because the
                        // menu shows it only for a saved position above 0.
                        cacheService.setProgress(playlist.getUrl(menuItem), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DOWNLOAD_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem e = playlist.getItem(menuItem);

                    // Only downloadable, non-stream items are fetched, through the bound service
                    // or, failing that, by starting the cache service with the URL and AUTOPLAY
                    // false.
                    if ((e != null)&&(e.isDownloadable())&&(!e.sourceType.isStream())) {
                        if (cacheService != null) {
                            cacheService.download(e.url,
                                    false);
                        } else {
                            // This fallback intent reaches AudioCacheService even when it is not
                            // bound, for example between onStop and the next connection.
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", e.url);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case DOWNLOAD_TRACK_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem e = playlist.getItem(menuItem);

                    if ((e != null)&&(e.isDownloadable())&&(!e.sourceType.isStream())) {
                        // Each row gets a fresh request code. PendingIntents with the same request
                        // code and an equal intent resolve to one entry, and without FLAG_UPDATE_CURRENT the
                        // older extras would be kept.
                        int requestID = RequestCodes.next();
                        // The play intent built here is what the cache service fires after the
                        // download; without it the download-and-play path stops with an error
                        // toast.
                        PendingIntent pendingIntent = Podcast24407.buildPlayPendingIntent(this, playlist, menuItem, e.title, requestID);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(e.url,
                                        false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", e.url);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24407");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Deletion is reported back as a DELETED broadcast, and AudioCacheServiceReceiver
            // toasts when the URL belongs to this list.
            case DELETE_FILE_GROUP_ID:
                if (playlist != null) {
                    AudioItem e = playlist.getItem(menuItem);
                    if (e != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(e.url);

                        } else {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", e.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling needs the bound service; there is no intent fallback for it.
                if ((playlist != null)&&(cacheService != null)) {
                    AudioItem e = playlist.getItem(menuItem);
                    if (e != null) {
                        cacheService.cancelDownload(e.url);
                    }
                }
                break;
            case SHARE_TRACK_GROUP_ID:
                if (allowShare) {
                    Intent shareIntent = null;
                    String msg = "";
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(menuItem);

                        if (a != null) {
                            // An empty description falls back to "listening to" plus the app name
                            // for the current theme.
                            msg = describeTrack(a);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if (audioItem != null) {
                        // Only the item is stored here; showing the progress dialog runs
                        // onPrepareDialog, which picks the loader and starts it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SET_RINGTONE_GROUP_ID:
                if (allowRingtoneRequest) {
                    // Two steps are chained: first write-settings access (API 23 and later), then
                    // storage permission; each step stores the row so the next can resume it.
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_RINGTONE_GROUP_ID, menuItem);
                    } else {
                        requestWriteSettings(SET_RINGTONE_GROUP_ID, menuItem);
                    }
                }
                break;
            case SET_NOTIFICATION_GROUP_ID:
                if (allowNotificationRequest) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_NOTIFICATION_GROUP_ID, menuItem);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_GROUP_ID, menuItem);
                    }
                }
                break;
            case SET_ALARM_GROUP_ID:
                if (allowAlarmRequest) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_ALARM_GROUP_ID, menuItem);
                    } else {
                        requestWriteSettings(SET_ALARM_GROUP_ID, menuItem);
                    }
                }
                break;
            default:
                // not one of the groups from context menu
                return super.onContextItemSelected(item);
        }


        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs setContentView, so findViewById below can find the list and ad
        // views.
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24407_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A theme index set earlier is kept; only -1 triggers the lookup.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppThemeId(this);
        }

        // The local flag also becomes true when a fetch was pending, which forces the reload in
        // loadPlaylist below, while the field keeps exactly what was saved.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys read here must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means a fetch was running; re-showing the progress dialog makes
            // onPrepareDialog start it again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. The track starts from whichever of refreshList or
            // onServiceConnected first sees both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, for example after a rotation, no new load is started
        // and the screen waits for its broadcast. The expandable flag is computed here only on a
        // fresh start, because a restored value exists otherwise.
        if (Podcast24407_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this, R.array.Podcast24407_track_types, R.array.Podcast24407_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast24407_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Resource arrays decide the source: with them the list comes from the manager,
            // without them it is built from the title, description, file and type arrays right
            // here.
            playlistExpandable = Playlist.hasResources(this, R.array.Podcast24407_track_types, R.array.Podcast24407_track_files);
            if (playlistExpandable) {
                // playlist not loaded yet
                needRefreshAction = true;
                // A max age of 0 instead of one day is passed when the track-info dialog or a
                // fetch was restored.
                loadPlaylist(showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The name "Podcast24407/podcast_playlist_17" is the same one expandPlaylist gives
                // its list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24407/podcast_playlist_17";

                Playlist.PlaylistBuilder b = builder.withResources(this, R.array.Podcast24407_track_files, R.array.Podcast24407_track_titles, R.array.Podcast24407_track_descriptions, R.array.Podcast24407_track_types);
                b.source = Playlist.PlaylistSource.MANUAL;
                b.shuffleMode = getPlaybackOrder();
                b.repeatMode = getPlaybackRepeat();
                b.itemClass = "com.mivorio.dev625086.app648218.Podcast24407_Episode";
                // Built synchronously, so refreshList can show it and handle autoplay at once.
                playlist = b.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused. The info view is inflated once and
        // refilled by onPrepareDialog, and removeDialog forces a fresh progress dialog.
        Dialog dialog  = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling stops the running loader with interruption and removes the
                        // dialog, so the next request creates a new progress dialog and
                        // onPrepareDialog starts a new fetch.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the list options menu. Share is forced into the toolbar when allowed. Refresh
        // stays only while needRefreshAction holds, and it is expanded now if a refresh began
        // before the menu existed.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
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
        // Keeping refreshMenuItem lets showRefreshAction and hideRefreshAction expand or collapse
        // it later; removing it sets the field to null so they do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishing goes through the superclass's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) keeps onPostExecute from running on a destroyed screen, since a cancelled
        // AsyncTask delivers onCancelled instead.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Share, refresh, stop, go to current track, preferences and the three repeat options are
        // handled here; any other item goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            Intent shareIntent = null;
            String msg = "";
            // While the service is active, the share text is the now-playing text plus the current
            // URL; otherwise it describes the playlist's current row.
            if ((audioService != null) && (audioService.isActive())) {
                String temp = audioService.getNowPlayingText();
                // The "no track" placeholder is skipped, so it never appears in shared text.
                if ((temp != null) && (temp.length() > 0) && (!temp.equals(getString(R.string.no_track)))) {
                    msg = getString(R.string.listening_to, temp);
                }
                AudioItem a = audioService.getCurrentItem();
                if (a != null) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += a.url;
                }
            } else {
                // A current index of -1 means no row is selected, and the fallback text is used.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
            }
            // Example: with nothing playing or selected, msg stays empty and becomes "listening
            // to" plus the app name.
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            handled = true;
            startActivity(shareIntent);
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the expansion replaces the list, so refreshList
            // can restore it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast24407");
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // Uses the same condition as onPrepareOptionsMenu: the service must be playing this
            // list and a row must be current.
            boolean playing = (playlist != null)&&(audioService != null);
            if (playing) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playing && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast24407_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast24407_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (itemId == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            // The menu repeat options pass a null message, so no toast appears; without a playlist
            // the item falls through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        // Unhandled items, including repeat options tapped without a playlist, reach the
        // superclass.
        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position and a playback snapshot each time the screen leaves the
        // foreground; restoreScrollPosition reads the position back.
        super.onPause();
        saveListState();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog it fills the title, with a fallback text,
        // and shows each of the five sections only when its text is non-empty. For the progress
        // dialog it starts the fetch that matches the item.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo)&&(trackInfoView != null)) {
                TextView tv;
                View header_view;

                // Views are found afresh on every show, so missing ids in the layout are tolerated
                // by the null checks.
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                header_view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together, so an empty field leaves
                // no gap in the dialog.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header_view != null) {
                        header_view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header_view != null) {
                        header_view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header_view = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header_view != null) {
                        header_view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header_view != null) {
                        header_view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header_view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header_view != null) {
                        header_view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header_view != null) {
                        header_view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header_view != null) {
                        header_view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header_view != null) {
                        header_view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header_view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header_view != null) {
                        header_view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so that it applies after the new text has been
                            // laid out; an immediate scrollTo could be clamped to the old height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header_view != null) {
                        header_view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null pending item, for example after restoring a state that had none, goes to the
            // error runnable instead of starting a fetch.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Streams are asked for live stream info unless the URL matches lastBadHtml, in
                // which case the dialog opens at once with the item's own text.
                if (item.sourceType.isStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        Podcast24407StreamInfoListener callback = new Podcast24407StreamInfoListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Podcast24407TrackInfoLoadedCallback callback = new Podcast24407TrackInfoLoadedCallback(this, item);
                    // Bundled assets are read through an AssetFileDescriptor and other items are
                    // fetched from their URL; both report to the same loaded callback.
                    if (item.isLocalAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoLoader = task;
                        try {
                            String assetPath = item.url;
                            // Example: assetDir "podcast" and url "ep1.mp3" open
                            // "podcast/ep1.mp3"; with no or an empty assetDir the URL is used as
                            // it stands.
                            String albumFolder = (playlist != null) ? playlist.assetDir : null;
                            if ((albumFolder != null) && (!"".equals(albumFolder))) {
                                assetPath = albumFolder + "/" + assetPath;
                            }
                            // Returns right after starting, so the remote task below is not
                            // started as well.
                            task.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // If the asset cannot be opened, the loader and pending item are reset and
                        // the dialog with the item's own title and description is posted, so the
                        // progress dialog does not stay up.
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        final Handler uiHandler = this.uiHandler;
                        if (uiHandler != null) {
                            uiHandler.post(new Podcast24407TrackInfoFallbackTask(this, item));
                        }
                        return;
                    }
                    // Non-stream, non-asset items fall through to the remote metadata loader.
                    RemoteMetadataTask task = new RemoteMetadataTask(callback);
                    trackInfoLoader = task;
                    task.execute(item.url);
                }
            } else {
                // With no pending item, for example after restoring state that held none, the
                // progress dialog is removed and the error toast is shown.
                final Handler uiHandler = this.uiHandler;
                if (uiHandler != null) {
                    uiHandler.post(new Podcast24407ErrorToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // "Go to current track" is shown only while the service is playing this list and a row is
        // current; onServiceConnected and the playlist broadcasts invalidate the menu so this is
        // recomputed.
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            boolean visible = false;
            if ((playlist != null)&&(audioService != null)) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playing && trackIndex != -1) {
                    visible = true;
                }
            }
            gotoTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The switch cases fall through on purpose: each sets the type only if an earlier case did
        // not. For example, code 2 skips the ringtone case, sets TYPE_NOTIFICATION, and the alarm
        // case keeps it because it is no longer 0. This works because the three RingtoneManager
        // types are non-zero.
        boolean handled = false;
        int ringtoneType = 0;
        // Only the three ringtone codes are handled here; other codes go to the superclass.
        switch (requestCode) {
            case SET_RINGTONE_GROUP_ID:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
            case SET_NOTIFICATION_GROUP_ID:
                if (ringtoneType == 0) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
            case SET_ALARM_GROUP_ID:
                if (ringtoneType == 0) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                handled = true;
                // An empty results array, which a cancelled request produces, sets nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingPermissionSlot, ringtoneType);
                    }
                }
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, so one finished request cannot apply to a later one.
        pendingPermissionRequest = -1;
        pendingPermissionSlot = -1;
    }

    @Override
    protected void onRestart() {
        // Only manager-backed lists resync: ads reload, and the manager's saved status decides
        // between expanding again and reloading the saved file with a one-day max age.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            PlaylistStatus status = Podcast24407_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info state, refresh flags and status text under the keys onCreate reads.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // A null lastBadHtml is saved as it is and restored as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // last stored value is saved as it is.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds and starts services and registers receivers; each step is guarded so a repeated
        // onStart without an onStop does not duplicate it.
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound with BIND_AUTO_CREATE, so the START intent and player
        // type reach it through bindService, not through startService.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START",
                    null,
                    Podcast24407.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound, so it stays started after onStop unbinds.
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // startService delivers the START action to the cache service itself; binding alone
            // would not.
            startService(intent);
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24407_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, which keeps register and unregister paired.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when it came from the manager and no save is already running.
        if ((playlistExpandable) && (!Podcast24407_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Cancelling stops the item loop at its next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears the starting flag too, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        // The adapter drops its cache source before the cache service is unbound.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null) {
            a.setCacheSource(null);
        }
        // Called before cacheService is set to null below, so the request gets the live reference,
        // or null when the binding never completed.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            cacheService = null;
        }
        // Receivers are removed in onStop, so broadcasts sent while the screen is stopped are not
        // delivered to it.
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and the refresh spinner collapses; onCreateOptionsMenu expands
        // it again only when a refresh is flagged.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int bgColor) {
        // -1 means no text color was found, and the previous toolbarColor is kept.
        if (textColor != -1) {
            toolbarColor = textColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout the superclass installs.
        setContentView(R.layout.audio_main);
    }

    private void setStatusText(String msg) {
        // The text is stored, so onSaveInstanceState can keep it across recreation.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }

    }

    private void playTrack(final int position) {
        // Selects the row, then asks the service to play it. Both the adapter item and the service
        // must exist, or nothing is sent. A saved position of 0 or more is passed as SEEK_TO, so a
        // track resumes where it stopped.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter rather than from the playlist; when the adapter is
        // not yet set, nothing plays.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item  = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", position);
            // Example: a track stopped at 90,000 ms restarts there; after Rewind the saved
            // position is 0 and SEEK_TO 0 is sent.
            if (cacheService != null) {
                int savedPosition = cacheService.getSavedPosition(item.url);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the binding is gone, the same intent also rebinds, so the screen gets the service
            // reference back.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setRingtone(int slot, int ringtoneType) {
        // Checks, in order, that external storage is mounted, that the row exists, that it is not
        // a live stream, and that the device has a phone when the type is a ringtone. It then
        // hands the item, the asset folder and the type to SetRingtoneService. Each failed check
        // shows its own toast.
        boolean error = !isStorageMounted();
        if (!error) {
            if ((playlist != null)) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(slot)) {
                    audioItem = playlist.getItem(slot);
                }
                if ((audioItem != null)) {
                    if (audioItem.sourceType.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without telephony; notification and
                        // alarm sounds are still allowed there.
                        if ((!hasPhone())&&(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The result comes back as a RINGTONE_SET or ERROR broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names for the error toasts.
        int typeResID = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResID = R.string.alarm_sound;
                break;
            default:
                // Any other type throws; setRingtone only receives the three types chosen from the
                // menu codes.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeResID);
    }

    private void expandPlaylist() {
        // Asks the manager service to rebuild the list from the four resource arrays, save it to
        // the JSON file afterwards, and report back as PLAYLIST_EXPANDED, or as ERROR with
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast24407_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24407_track_files);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24407_track_titles);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24407_track_descriptions);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24407_track_types);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
                "Podcast24407_playlist.json");

        // SAVE_AFTER_EXPANDING true means the manager writes the file itself, so the expanded list
        // does not have to be saved from here.
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The freshly built list, carrying this screen's name, shuffle and repeat modes and
        // episode class, is published to the manager before the service starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Podcast24407/podcast_playlist_17";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = getPlaybackRepeat();
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24407_Episode";
        Podcast24407_PlaylistManager.setCurrentPlaylist(builder.build());

        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        // Shows the current playlist, restores the scroll position, and then starts a requested
        // autoplay. A specific track wins over autoPlayPending, and the track starts only when the
        // service is stopped or paused on another list.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this screen as its three listeners and a cache source
        // that may still be null. After that, only its playlist and cache source are swapped.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Podcast24407.this,
                    Podcast24407.this,
                    Podcast24407.this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast24407));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }

        // Scrolls to the top row saved by saveListState.
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // autoPlayTrack is reset after use, so a later refresh from a new playlist
                // broadcast does not start it again.
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()||((audioService.isPaused())&&(!playing))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()||((audioService.isPaused())&&(!playing))) {
                        playTrack(0);
                    }
                } else {
                    // The early return skips the reset below when no autoplay was requested.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status changes redraw the rows. DELETED toasts for URLs in this list. A LOADED
            // broadcast for either cache file resyncs and redraws. An error shows its message when
            // it is non-empty.
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A single status change redraws the whole list, since the broadcast handled here
                // does not identify a row.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    ||"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String trackURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (trackURI != null) {
                    if (trackURI.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOf(trackURI);
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only for URLs in this playlist, so deletions made for other
                // screens stay silent.
                String trackURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (trackURI != null) {
                    if (trackURI.length() > 0) {
                        if (playlist != null) {
                            int pos = playlist.indexOf(trackURI);
                            if (pos != -1) {
                                Toast.makeText(Podcast24407.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // These two names are the ones passed to switchToFile and mergeCacheFile, so only
                // this screen's cache loads trigger a resync.
                if ((filename != null)&&((filename.equals("audio_cache.dat"))||(filename.equals("Podcast24407_cache.dat")))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty error message shows nothing.
                String msg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if ((msg != null)&&(msg.length() > 0)) {
                    Toast.makeText(Podcast24407.this, msg, Toast.LENGTH_LONG).show();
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
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the list with the manager's current
            // one, carrying over the shuffle mode, setting repeat to OFF and syncing it with the
            // service. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with status
            // ERROR_EXPANDING hides the spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when the service has
                // no list or holds this same playlist. In those cases the new list is handed to
                // the service as well.
                boolean playing = (audioService != null) ? (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                Playlist.RepeatMode repeatMode = getPlaybackRepeat();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedList = Podcast24407_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    // The modes are read before the replacement, so the shuffle mode of the old
                    // list, or of the service, carries over.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    refreshList();
                    // A loaded list is saved at once; an expanded one is not, because the
                    // expansion request already asks the manager to save.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) ? (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                Playlist.RepeatMode repeatMode = getPlaybackRepeat();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedList = Podcast24407_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh spinner is hidden even when no list was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        // Sends a SAVE request for Podcast24407_playlist.json; the list itself is passed through
        // the manager's static current playlist, not inside the intent.
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.action.SAVE",
                null,
                Podcast24407.this,
                Podcast24407_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
                "Podcast24407_playlist.json");
        // The list is published before startService, so it is in place before the manager handles
        // the SAVE request.
        Podcast24407_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private static boolean isStorageMounted() {
        // External storage counts as available only in the MEDIA_MOUNTED state; a read-only mount
        // fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this list. State changes redraw
            // the rows, position changes move the seek bar and time label, and errors go into the
            // status text.
            String action = intent.getAction();
            // The check is made on every broadcast, so a service that switches to another screen's
            // list stops updating this one at once.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until a seek bar has been assigned.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals( action)) {
                // A null message is ignored, but an empty one still clears the status text.
                String msg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object,Integer,Object> {

        @Override
        protected void onCancelled() {
        }

        CacheSyncTask() {
        }

        /**
         * Walks every playlist item on a background thread and brings its cache entry in line with
         * the disk and the player. Flags are dropped when a file is missing. DOWNLOADED entries
         * are flagged or reset to NONE. Queued downloads are re-issued when storage is writable.
         * Stale PLAYING or STREAMING entries become STOPPED, and the current item gets its live
         * state. Without an audio service only the file checks run.
         */
        @Override
        protected Object doInBackground(Object[] args) {

            boolean playingThisPlaylist = false;
            boolean updated = false;
            final AudioCacheService cacheService = Podcast24407.this.cacheService;
            if ((playlist != null)&&(cacheService != null)) {
                // Files count as valid only when external storage is readable; when it is not,
                // every flagged entry loses its flag.
                boolean cachingEnabled = StorageUtils.isExternalStorageReadable();
                boolean autoCacheEnabled = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        playingThisPlaylist = playlist.isSamePlaylist(serviceList);

                        // When another list is playing, a placeholder item is compared instead of
                        // the service's current item.
                        AudioItem currentItem = (playingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                        int count = playlist.size();
                        for (int i = 0; i < count; ++i) {
                            // Cancellation is checked once per item, so onStop can end a long walk
                            // early.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String pathname = audioItem.url;
                                boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                                // Entries missing from the cache only get the live-state update
                                // below; their file checks are skipped.
                                if (cacheService.isInCache(pathname)) {
                                    CacheItem item = cacheService.getCacheItem(pathname);
                                    if (item.flagged) {
                                        // Example: a flagged entry whose file was deleted from
                                        // disk loses its flag and marks the run as updated, which
                                        // triggers a redraw.
                                        boolean validFile = (cachingEnabled) && (hasCachedFileOnDisk(item.fileName));
                                        if (!validFile) {
                                            cacheService.setFileFlag(pathname, false);
                                            updated = true;
                                        }
                                    } else {
                                        // A finished download is flagged when its file exists and
                                        // reset to NONE when it does not; either way the rows are
                                        // redrawn.
                                        if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                            boolean validFile = (cachingEnabled) && (hasCachedFileOnDisk(item.fileName));
                                            if (validFile) {
                                                cacheService.setFileFlag(pathname, true);
                                            } else {
                                                cacheService.setStatus(pathname, CacheItem.CacheStatus.NONE);
                                            }
                                            updated = true;
                                        }
                                    }
                                    CacheItem.CacheStatus status = item.status;
                                    // Queued entries are re-issued only when storage is writable
                                    // and the item is downloadable and not a stream.
                                    if ((autoCacheEnabled) && (status == CacheItem.CacheStatus.QUEUED)) {
                                        if ((audioItem.isDownloadable()) && (!audioItem.sourceType.isStream())) {
                                            cacheService.download(audioItem.url, false);
                                        }
                                    } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                        // An entry still marked PLAYING or STREAMING but no longer
                                        // current, or belonging to a list that is not playing, is
                                        // set to STOPPED.
                                        if ((!playingThisPlaylist) || (!isCurrentItem)) {
                                            cacheService.setStatus(pathname, CacheItem.CacheStatus.STOPPED);
                                            updated = true;
                                        }
                                    }

                                }
                                // The current item's status follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped player
                                // leaves the status unchanged.
                                if (playingThisPlaylist && isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(pathname, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            cacheService.setStatus(pathname, CacheItem.CacheStatus.PLAYING);
                                        }
                                        updated = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(pathname, CacheItem.CacheStatus.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                } else {
                    // Without a service, only the file checks run, since the player state cannot
                    // be known.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String pathname = audioItem.url;
                            if (cacheService.isInCache(pathname)) {
                                CacheItem item = cacheService.getCacheItem(pathname);
                                if (item.flagged) {
                                    boolean validFile = (cachingEnabled) && (hasCachedFileOnDisk(item.fileName));
                                    if (!validFile) {
                                        cacheService.setFileFlag(pathname, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean validFile = (cachingEnabled) && (hasCachedFileOnDisk(item.fileName));
                                        if (validFile) {
                                            cacheService.setFileFlag(pathname, true);
                                            updated = true;
                                        } else {
                                            cacheService.setStatus(pathname, CacheItem.CacheStatus.NONE);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(final Object summary) {
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                // doInBackground returns an autoboxed boolean on every path, so this cast does not
                // fail.
                boolean updated = (Boolean) summary;
                if (updated) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Row requested through the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void setPlaylistState(Playlist list) {
        // Needs both a service and a list. When the service holds a different object, the
        // service's current track is located in the new list, first by item and then by URL, and
        // selected there. The playback state is then copied and the list handed over. A service
        // list that is a different playlist is left alone.
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.ensureInitialized runs before the comparisons below.
                Playlist.ensureInitialized();
                // Callers have already set the playlist field to the list, so this tests whether
                // the service still holds that very object.
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // service's current item; otherwise the new list is searched.
                    if ((trackIndex == -1) || (!AudioItem.isSameItem(serviceList.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = list.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's selection unchanged.
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // The row icons follow the service's state through this copied playbackState.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 2;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and its playlist is the same playlist as the one on
        // screen; previous, next and the receivers decide by this.
        return (audioService != null)
                &&(playlist != null)
                &&(playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasCachedFileOnDisk(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise true
        // when the path that getFilePath gives for the name exists on disk.
        AudioCacheService service = cacheService;
        return (service != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && ((new File(service.getFilePath(fileName))).exists());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings grant does not exist, so access is assumed.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettings(int requestCode, int slot) {
        // Stores the pending step, asks for confirmation, and opens the system write-settings
        // screen for this package; the return arrives in onActivityResult under
        // REQUEST_CODE_WRITE_SETTINGS.
        pendingPermissionRequest = requestCode;
        pendingPermissionSlot = slot;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly
                                // instead of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionSlot = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionSlot = -1;
                    }
                });
    }

    private boolean blinkVisible = false;

    private String describeTrack(AudioItem audioItem) {

        // Builds the share text. A titled item gives the title, then artist, album and date in
        // parentheses when any of them exists, then the URL. An untitled item gives just the URL.
        // The result is wrapped in the listening_to string.
        StringBuilder buffer = new StringBuilder();

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.publishedDate;

                // The parentheses appear only when at least one of artist, album or date is
                // non-empty.
                boolean hasInfo = ((artist != null) && (artist.length() > 0))
                        ||((album != null) && (album.length() > 0))
                        ||((date != null) && (date.length() > 0));
                boolean needComma = false;

                if (hasInfo) {
                    // Example: title "Intro", album "Season 2", no artist or date, url "ep1.mp3"
                    // gives "Intro (Season 2) ep1.mp3".
                    buffer.append(title).append(" (");
                    if ((artist != null) && (artist.length() > 0)) {
                        buffer.append(artist);
                        needComma = true;
                    }
                    if ((album != null) && (album.length() > 0)) {
                        if (needComma) {
                            buffer.append(", ");
                        }
                        buffer.append(album);
                        needComma = true;
                    }
                    if ((date != null) && (date.length() > 0)) {
                        if (needComma) {
                            buffer.append(", ");
                        }
                        // The published date string is parsed by DateParser and shown as an
                        // abbreviated date without the time.
                        buffer.append(DateUtils.formatDateTime(
                                Podcast24407.this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    buffer.append(")");
                } else {
                    buffer.append(title);
                }
                // The URL is always appended after the title, separated by a space.
                buffer.append(" ");
                buffer.append(audioItem.url);
            } else {
                // Without a title or URL the buffer stays empty, and only the listening_to wrapper
                // remains.
                String path = audioItem.url;
                if ((path != null) && (path.length() > 0)) {
                    buffer.append(audioItem.url);
                }
            }
        }
        // Always goes through the listening_to format, even when the buffer is empty.
        return getString(R.string.listening_to, buffer.toString());
    }

    /**
     * Collapses the refresh item's action view and drops any deferred request to expand it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh item now when it exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // blocks ringtones.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phone = (telephony == null)||(telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phone;
    }

    private int displayRotation = -1;
    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is fully visible, in this activity's
        // private preferences, along with the playback state name and the current index when a
        // playlist exists.
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }

            // Mode 0 is MODE_PRIVATE, and getPreferences uses a file private to this activity
            // class.
            final SharedPreferences savedState = getPreferences(0);

            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // The playback state name and the current index are stored next to the
                        // scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Scrolls to the saved top row, or to row 0 when nothing was saved.
        final SharedPreferences savedState = getPreferences(0);
        if (savedState != null) {
            int topPosition = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }
    }

}
