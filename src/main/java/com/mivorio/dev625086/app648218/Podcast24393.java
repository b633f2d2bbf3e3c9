/*
 * Shows a podcast playlist in a list and drives playback, caching and per-episode actions through
 * two bound services, AudioService and AudioCacheService. The playlist is either built at once
 * from resource arrays, or loaded or expanded into a JSON file by Podcast24393_PlaylistManager and
 * handed back through a local broadcast. onStart binds both services and registers four local
 * receivers, and onStop undoes all of that in a set order after saving the playlist. Once the
 * service plays a playlist the same as this one, the activity adopts the service's instance, so
 * index, shuffle and playback state are shared. CacheSyncTask brings each row's cache record into
 * line with the files on storage and the service's state, and redraws the list when anything
 * changed.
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
 * Acts as the click listener for the transport buttons, for episode rows and for the long-press
 * menu of each row, so the adapter calls straight back into this activity.
 */
public class Podcast24393 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Read only when the row context menu is built: while true, downloadable rows offer the
     * download entries. Being static, it is shared by every instance of this activity.
     */
    private static boolean canDownload = true;
    /**
     * One checker shared by all instances, used by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Theme color
    int themeColor = -1;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int FINDING_TRACK_INFO_DIALOG = 3;

    // Activity status constants
    private static final String STATUS_TEXT = "StatusText";

    // Saved instance state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * onSaveInstanceState writes under these keys and onCreate reads them back. Changing one of
     * the strings drops whatever a saved state stored under the old one.
     */
    private static final String SAVED_PENDING_TRACK = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Saved flags for the refresh action: whether its spinner must start once the menu exists,
     * whether the menu keeps the item at all, and whether the playlist is loaded through the
     * manager.
     */
    private static final String START_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEEDS_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra naming a row to play as soon as the audio service is bound. It is read only on
     * a fresh launch, so recreation does not start it again.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // UI references
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;

    // Track info data
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Pending track for metadata retrieval
    AudioItem pendingTrack;
    // Metadata task
    TrackInfoTask metadataTask;
    // Last stream whose status page could not be read
    volatile String lastBadHtml;

    // Activity state
    private boolean playlistExpandable;
    /**
     * Asks for track 0 once the service is bound, under the same rule as autoPlayTrack. onCreate
     * sets it to false.
     */
    private boolean playFirstPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the current options menu, or null when the menu has not been created or
     * the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * then expands the item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set whenever the playlist is loaded
     * or expanded through the manager.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. Once the service plays a playlist the same as this one, this
     * may be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * The latest cache sync. Starting a new one overwrites the field without cancelling an earlier
     * task, and onStop cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSource cacheListener;
    private String statusText;

    /**
     * Ringtone request in progress: the type code (1 ringtone, 2 notification, 3 alarm) and the
     * row position. -1 in either means nothing is pending, and every end of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so that a new shuffle or repeat message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int unsetIndex = -536870913;
    private int unsetPosition = -536870913;
    /**
     * serviceStarting is set when a bind is requested and serviceBound when it connects; onStart
     * binds only while both are false, so a second start before the connection arrives does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag, when true, adds the matching entry to the row context menu and lets
     * onContextItemSelected act on it.
     */
    private boolean ringtonePermissionPending = true;
    private boolean notificationPermissionPending = true;
    private boolean alarmPermissionPending = true;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Toggled by blinkTask so the elapsed-time view alternates between shown and hidden on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when posted from a fetch callback.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private int autoPlayTrack = -1;

    // Audio service
    private AudioService audioService;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags as serviceBound and serviceStarting, for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * On connection, the activity and the service settle on one playlist, cache use is switched
     * on, a cache sync starts and any auto-play that waited for the service runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            ServiceBinder serviceBinder = (ServiceBinder) obj;
            // The binder holds a reference to the service; the null check on the next branch
            // covers a get() that returns null.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's playlist.
                // A service already on this playlist keeps its own instance, and the activity and
                // adapter switch to that instance so both show the same index and state. A service
                // playing some other playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every intent in this activity sends the same player type value, and the
                    // field is kept in step whenever the service is handed a playlist.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();

                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }

                // A sync also starts when the cache service connects. Whichever service connects
                // second produces the run that sees both, since the task does nothing without the
                // cache service.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Pending auto-play can only start once the service is bound. A track named in the
                // launch intent wins over playFirstPending. Both are cleared so the auto-play
                // fires once. As in refreshPlaylistView, it starts only when the service is
                // stopped, or paused on a different playlist.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service's playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            serviceBound = false;
        }
    };
    /**
     * On connection, the cache service is pointed at its files, playback caching is switched on
     * when the service plays this playlist, the adapter gets the cache as its source and a sync
     * starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            ServiceBinder binder = (ServiceBinder) obj;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Order matters: the shared cache file is made current first, then this activity's own
            // cache file is merged into it. onStart repeats the same pair when the service is
            // already bound.
            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.mergeCacheFile("Podcast24393_cache.dat");

            // Caching is switched on only while the audio service plays a playlist the same as
            // this one, so another screen's playback is left as it is.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // Without a cache source the adapter cannot show per-row cache status.
            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();

            if (pa != null) {
                pa.setCacheSource(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;

            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();

            if (pa != null) {
                pa.setCacheSource(null);
            }
        }
    };
    /**
     * Reads the service's position into the seek bar and elapsed-time view, then posts itself
     * again after 1000 ms while the service is still playing. For example, while playing it ticks
     * every second, and the first tick after a pause is the last.
     */
    private Runnable progressUpdater;

    /**
     * Each tick shows the time view when blinkVisible is true and hides it when false, then flips
     * the flag, so the view alternates.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    {
        // Built in an instance initializer because the runnable posts itself again and so needs
        // its own field to be assigned.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    return;
                }

                int currentPosition = audioService.getCurrentPosition();

                // -1 means the service has no position; the time then reads "0:00" and the seek
                // bar is set to the value as received.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null) {
                        // The view is looked up only when the field is null, then kept for the
                        // following ticks.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // The re-post is tied to the seek bar, so updates stop once the service is not
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Without FLAG_UPDATE_CURRENT, getService returns an existing PendingIntent whose Intent and request code
     * match, and keeps its old extras, because extras are not part of that match. Callers pass a
     * fresh RequestCodes.next() value so each track's extras get through.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String titleOverride, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, position, titleOverride);

        // FLAG_IMMUTABLE keeps whoever sends this PendingIntent from filling in or changing its
        // extras; only the request code tells two tracks apart.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String titleOverride) {
        // Builds the PLAY intent that AudioService receives. Besides the track index and player
        // type, it carries the playlist id when there is a playlist, the manager's action prefix,
        // an optional title and a PendingIntent that asks Podcast24393_PlaylistManager to load the
        // saved playlist file.
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }

        String playlistManagerAction = Podcast24393_PlaylistManager.getActionPrefix();

        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerAction);

        // The title extra is added only when non-empty, so a null or "" override leaves the item's
        // own title in use.
        if (titleOverride != null && !titleOverride.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", titleOverride);
        }

        String filename = "Podcast24393_playlist.json";
        // The receiver of the play intent can send this nested intent to have the manager load the
        // JSON playlist file. Each call takes a new request code from RequestCodes.next(), so each
        // nested intent keeps its own load intent.
        Intent loadIntent = Podcast24393_PlaylistManager.createLoadIntent(context, filename);
        int loadReqCode = RequestCodes.next();

        PendingIntent loadIntentPending = PendingIntent.getService(context, loadReqCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);

        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

        return intent;
    }

    /**
     * Builds the text shared for a track: title, then the non-empty author, album and formatted
     * date in parentheses, separated by ", ", then a space and the url, all passed to the
     * listening_to string. For example, title "Intro", artist "Host", album "Season" and a date
     * give "Intro (Host, Season, <abbreviated date>) <url>". With no title, only the url is used;
     * with neither, or a null item, the label is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.publishedDate;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of author, album or date is
                // present, so a bare title becomes "Intro <url>".
                if (hasAuthor || hasAlbum || hasYear) {
                    title += " (";

                    if (hasAuthor) {
                        title += author;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The published date string is parsed by DateParser and shown as an
                            // abbreviated date in the device's locale, not as the raw string.
                            Date date = DateParser.parse(year);

                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                                                         | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            Date date = DateParser.parse(year);

                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                                                         | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(year);

                            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                                                  | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }

                // The title was checked non-empty above, so a space always separates it from the
                // url.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;

                trackLabel = title;
            } else {
                String urlLabel = item.url;

                if (urlLabel != null && urlLabel.length() > 0) {
                    trackLabel = item.url;
                }
            }
        }

        // The label goes into the listening_to format even when empty, so the result is always
        // that resource's text with the label substituted.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Second step of setting a ringtone, after write-settings access. The type and row are stored
     * first, because a system permission dialog or the rationale dialog answers later and
     * onRequestPermissionsResult reads them back. With permission already granted, type 1, 2 or 3
     * is applied at once as ringtone, notification or alarm, and the pending values are cleared.
     */
    private void requestStorageThenSetRingtone(int type, int position) {
        pendingRequestCode = type;
        pendingRequestItem = position;

        int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // confirms. Otherwise it is made straight away, using the type as request code so the
            // result maps back to the same type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast24393.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;
                            }
                            // Cancel, or any button other than OK, drops the pending request so
                            // nothing is applied later.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back or a tap outside also drops the pending request.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, positive, cancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing the maximum age it
     * may accept. onCreate passes 86400000 ms, 24 hours, or 0 when a track info dialog or a
     * pending fetch is being restored. The outcome comes back as a broadcast: PLAYLIST_LOADED
     * adopts the playlist and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.action.LOAD", null, this, Podcast24393_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24393_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadPlaylistIntent);
    }

    /**
     * Ends a stream status fetch. The fetch state is cleared at once on the calling thread, and
     * the dialog work is posted to the main thread. There the progress dialog is removed, the
     * title and status text are built, the fields from other sources are emptied and the info
     * dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(FINDING_TRACK_INFO_DIALOG);

                    String shoutcast = "";

                    // The shared StreamInfo.empty() instance, which onPrepareDialog passes for a
                    // stream whose status page failed before, is recognised by reference and
                    // yields title-only info.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty now-playing text is added under the episode title after a
                        // blank line, for example "Episode 5", empty line, "Live set".
                        trackInfoTitle = info.getNowPlaying().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getNowPlaying()
                                : item.title;
                        // The status text is six lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections rather than showing values from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Opens the dialog at the top instead of at the scroll offset of an earlier
                    // track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24393TrackInfoHandler, Podcast24393ShowTrackInfoRunnable) then fill every field of
     * the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearTrackInfoDialog() {
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void resetTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(TRACK_INFO_DIALOG) runs onPrepareDialog,
     * which fills the dialog's views from the fields.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Applies a repeat mode to the service, when bound, and to the playlist, stores its name under
     * REPEAT_MODE and shows the feedback text, when given, in the shared toast. The options menu
     * passes null, so its changes show no toast, while the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The value goes into the preferences file of that name, so whatever reads REPEAT_MODE
        // must use the same file name. commit writes before returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);

        if (prefs != null) {
            String modeStr = mode.name();

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", modeStr);
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            if (feedback != null && feedback.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(feedback);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, so the listener must tell them apart by the which argument,
     * as the two callers do.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private boolean isDifferentFromLastHtml(String html) {
        // True for any non-null url other than the last one that failed. With lastBadHtml null,
        // every non-null url counts as different; a null url is never different, so the caller
        // skips its request.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Write-settings access cannot be requested with a runtime permission dialog. After the user
     * confirms, this opens the system screen for this app with request code 50, and
     * onActivityResult checks the result and goes on to the storage step. The type and row are
     * stored first so they survive the trip.
     */
    private void requestWriteSettingsThen(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestItem = position;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri names this app's package, so the system screen opens on this
                        // app's own setting.
                        intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, positive, cancel);
    }

    // Brings the given playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.ensureInitialized();

                // When the service's playlist is a different object, its current track has to be
                // found in the new copy. A playlist that is not the same one is left untouched,
                // and the service keeps what it plays.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept only if the item there is the service's
                    // current item. Otherwise the item is searched for in the new playlist, first
                    // as an item and then by url. For example, if the service plays an episode at
                    // index 3 of the old copy and the reloaded copy has it at 5, the index becomes
                    // 5; if it is not found, the new playlist's index is left as is.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOfItem(serviceItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so menus that read
                // playlist.playbackState match the service.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, in which case the new playlist is
            // handed over without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label sent with analytics for this screen.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24393_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that count as this screen's parent come from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no swatch colour was found, and the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettingsThen. When access was granted and
        // both pending values are still set, the flow continues into the storage permission step;
        // when it was refused, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestStorageThenSetRingtone(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void setContentView() {
        // Layout holding the recycler, the ad container, and the title and time views found later
        // by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Restores saved state, then builds the playlist at once from resources or asks the playlist
     * manager for it, depending on whether the resources describe an expandable playlist and
     * whether the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a track info fetch was pending at save time, which makes a following
        // load accept a saved playlist of any age passed as 0 instead of 24 hours.
        boolean hasLaunchCache = false;

        // Call upper level's onCreate()
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24393_activity_title);
        playlistView = (RecyclerView)findViewById(R.id.recycler);

        // Row changes do not change the recycler's size, so it can skip measuring its children
        // again on every change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppThemeId(this);
        }

        if (savedInstanceState != null) {
            // The dialogs themselves are restored by the framework. These fields give
            // onPrepareDialog what it needs to fill them again, and pendingTrack restarts the
            // fetch in the progress dialog.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_PENDING_TRACK);

            if (pendingTrack != null) {
                hasLaunchCache = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                // Writes the restored text back into the title view at once.
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent dataIntent = getIntent();

        // The auto-play extra is read only on a fresh launch, since a recreated activity must not
        // start playback a second time.
        if (dataIntent != null && savedInstanceState == null) {
            autoPlayTrack = dataIntent.getIntExtra(AUTO_PLAY_TRACK, -1);

            dataIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the manager is not already loading, a non-expandable playlist is built here and
        // shown straight away, and an expandable one is requested through loadPlaylist. When a
        // load is in progress, the playlist arrives later through PlaylistManagerReceiver, and
        // only the flags and spinner are set here.
        if (!Podcast24393_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResources(this, R.array.Podcast24393_track_types, R.array.Podcast24393_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // expandPlaylist builds its playlist with the same name, source, repeat mode and
                // item class.
                builder.name = "Podcast24393/podcast_playlist_3";

                Playlist.PlaylistBuilder resourceBuilder =
                        builder.withResources(this, R.array.Podcast24393_track_files, R.array.Podcast24393_track_titles,
                                R.array.Podcast24393_track_descriptions, R.array.Podcast24393_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Names the episode activity as the class the playlist's items are shown with.
                resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24393_Episode";

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // For example, a fresh launch with no dialog and no pending fetch passes 86400000
                // ms (24 hours); restoring either passes 0.
                loadPlaylist(!showingTrackInfo && !hasLaunchCache ? 86400000L : 0L);
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this, R.array.Podcast24393_track_types, R.array.Podcast24393_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while the manager is expanding.
            if (Podcast24393_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys then change the music stream, even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The screen rotation at creation is kept in rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Built once per id and cached by the framework; onPrepareDialog fills the views each time the
     * dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Kept in a field because onPrepareDialog fills these views and
                // onSaveInstanceState reads their scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }
            case FINDING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the pending track, so a late result has
                // nothing to show. removeDialog throws away the cached instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(FINDING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is shown as an icon when enabled and removed otherwise. Refresh stays only while
     * needRefreshAction holds, and a spinner asked for before the item existed is started now. The
     * three-argument call to the parent passes justCreated as true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        boolean justCreated = true;

        inflator.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareEnabled) {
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
        // refreshMenuItem is set here because showRefreshAction and hideRefreshAction can act only
        // through an existing item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflator, menu, justCreated);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container that onCreate uses.
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps the fetch from reaching the dialogs of a destroyed activity; the
        // service reference is dropped along with it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles each options item. Items that need a playlist return false when there is none, so
     * the parent gets a chance; unknown ids go to the parent as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Intent gotoTrackIntent = null;

                // The go-to-track option works only when the service plays a playlist the same as
                // this one and that playlist has a current index. The playlist is handed over
                // through the manager's static setter, which is how the episode activity gets it;
                // CLEAR_TOP reuses a running instance of that activity.
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playlistIndex = playlist.getCurrentIndex();

                    if (isCurrent && playlistIndex != -1) {
                        gotoTrackIntent = new Intent(this, Podcast24393_Episode.class);
                        gotoTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoTrackIntent.putExtra("TRACK_INDEX", playlistIndex);
                        Podcast24393_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (gotoTrackIntent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(gotoTrackIntent);
                }
                break;
            }
            case R.id.share: {
                String shareText = "";

                // The share text comes first from the service: its now-playing text, unless that
                // is the no_track placeholder, plus the current url. Without an active service it
                // comes from the playlist's current item, and as a last resort from the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh: {
                // The list position and playback state are saved before the playlist is rebuilt
                // from resources by the manager; the spinner stays until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24393");
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop action is sent as an intent to the service's own class rather than
                    // as a direct call.
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // The menu passes no feedback, so changes made here show no toast.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    // Shuffle is stored on the playlist only; when the service shares that object,
                    // playback follows it.
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // The parent handles the item only when this switch did not.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here, on every pause, keeps the stored list position and current track fresh even
        // if the process is later killed.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it fills the views from the fields.
     * For the progress dialog it starts the fetch for pendingTrack, whose result reaches
     * showTrackInfo or the track info helpers.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The view is filled only while the dialog is meant to be showing and its body
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section, whether artist, album, year, stream status or description,
                    // shows its heading, divider and text only when its text is non-empty;
                    // otherwise all three are GONE, so an empty section leaves no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the pending layout pass, when
                            // the content has its size; the offset is either 0 for a new track or
                            // the saved value after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case FINDING_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingTrack;

                if (item != null) {
                    // Live streams query the stream's status page. A url whose status page failed
                    // last time skips the request and shows title-only info at once.
                    if (item.sourceType.isStream()) {
                        if (isDifferentFromLastHtml(item.url)) {
                            // The field is set again so it is still saved if the activity is
                            // recreated during the request.
                            pendingTrack = item;

                            RemoteTrackInfoTask.Listener mdResponseListener = new Podcast24393StreamInfoListener(this, item);

                            // Stream status goes through the stream listener, which returns the
                            // result to showTrackInfo.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(mdResponseListener);

                            metadataTask = task;

                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;

                        TrackInfoCallback mdResponseListener = new Podcast24393TrackInfoHandler(this, item);

                        // Files stored in the app package are read through an asset file
                        // descriptor; every other item is fetched from its url.
                        if (item.isLocalAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(mdResponseListener);

                            metadataTask = task;

                            try {
                                String filePath = item.url;
                                String audioFolder = playlist != null ? playlist.assetDir : null;

                                // The playlist's asset folder prefixes the path: for example
                                // folder "audio" and url "ep1.mp3" give "audio/ep1.mp3", while a
                                // null or empty folder leaves the url as is.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filePath = audioFolder + "/" + filePath;
                                }

                                // openFd throws for a missing asset, or one stored compressed. The
                                // catch then clears the fetch state and posts a runnable that
                                // shows info without the file's metadata.
                                AssetFileDescriptor selectedAssetFd = getAssets().openFd(filePath);
                                AssetFileDescriptor[] fds = {selectedAssetFd};
                                task.execute(fds);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Podcast24393ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(mdResponseListener);

                            metadataTask = task;

                            task.execute(item.url);
                        }
                    }
                } else {
                    // With no pending track, for example after a cancel, an error runnable is
                    // posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Podcast24393TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * The go-to-track item is shown under the same rule that onOptionsItemSelected checks: the
     * service plays this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);

        if (gotoTrackItem != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();

                if (isCurrent && playlistIndex != -1) {
                    enabled = true;
                }
            }

            gotoTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the types passed to requestPermissions. A type is applied only
     * when the first result is a grant; an empty result array, as for an interrupted request,
     * applies nothing. The pending request is cleared on every path, including codes handled by
     * the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a playlist handled by the manager is checked again on restart: if the manager last
        // expanded it, it is expanded again; if it was saved, the saved file is loaded, accepting
        // one up to 24 hours old.
        if (playlistExpandable) {
            AdLoader.reload();

            PlaylistStatus playlistStatus = Podcast24393_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // The flag is set before the parent builds the retained instance, and onPause clears it
        // again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when non-null, so onCreate's null check tells whether a fetch was pending.
        if (pendingTrack != null) {
            outState.putParcelable(SAVED_PENDING_TRACK, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_ACTION_READY, progressWhenReady);

        outState.putBoolean(NEEDS_REFRESH, needRefreshAction);

        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Re-reads preferences, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. Each step is skipped when its connection or receiver
     * already exists, so a repeated start does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // BIND_AUTO_CREATE creates the service if it is not running, and the connection
            // callback then does the playlist hand-over.
            Intent startIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to rank it with this activity.
            startService(intent);

            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.mergeCacheFile("Podcast24393_cache.dat");
        }
        if (audioCacheReceiver == null) {
            final IntentFilter playFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");

            playFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            playFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            playFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            playFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            playFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            playFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process, through
                // the same manager.
                localBroadcastManager.registerReceiver(audioCacheReceiver, playFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter playFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");

            playFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            playFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            playFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter playFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");

            playFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, playFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playFilter.addAction("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playFilter.addAction("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playFilter.addAction("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playFilter.addAction("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.ERROR");
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playFilter);
            }
        }
    }

    /**
     * Undoes onStart in order: the playlist is saved, the sync is cancelled, the audio service is
     * unbound, the cache is detached from the adapter, asked to save and unbound, then the
     * receivers are unregistered and view references dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two saves of the same file
        // do not run at once.
        if (playlistExpandable && !Podcast24393_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceStarting = false;
        }

        PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();

        if (pa != null) {
            // Detached before the cache service is unbound, so no row asks a service that is going
            // away.
            pa.setCacheSource(null);
        }

        // Called while audioCacheService still holds the reference, which is null if the service
        // never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Looked up again when needed, since the views may belong to a new layout.
        titleView = null;
        seekBar = null;

        // Stops the spinner, and clears progressWhenReady so it does not start again when the menu
        // is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands this playlist to the service and starts its current index. Prev and next go to
     * the service while it plays this playlist, and otherwise only move the playlist's cursor and
     * redraw. The shuffle indicator flips the mode and the repeat indicator cycles it, each with a
     * short toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // With no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24393");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, the rewind intent would act on that
                // playlist, so the local cursor is moved instead.
                if (isPlaylistPlaying()) {
                    Intent rewindIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());

                    startService(rewindIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent skipIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());

                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips the mode read from currentShuffleMode: sequential becomes shuffle and
                // anything else becomes sequential.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? getString(R.string.audio_shuffle_is_off)
                        : getString(R.string.audio_shuffle_is_on);
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist, the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;

                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the row
     * is valid, that it is not a live stream and, for ringtones, that the device has telephony.
     * Each failure ends with its own toast. Otherwise SetRingtoneService gets the item, the asset
     * folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.sourceType.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent setIntent = new Intent(this, SetRingtoneService.class);

                    setIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                    setIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(resId);
    }

    /**
     * The item id carries the row position and the group id carries the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 and 12
     * download, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes. Any
     * other group, or an id of -1, goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtonePermissionPending) {
                        // Write-settings access is asked for first; once it is granted,
                        // requestWriteSettingsThen's result leads into the storage permission
                        // step.
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, position);
                        } else {
                            requestWriteSettingsThen(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationPermissionPending) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(2, position);
                        } else {
                            requestWriteSettingsThen(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmPermissionPending) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(3, position);
                        } else {
                            requestWriteSettingsThen(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String shareText = "";

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                shareText = buildTrackLabel(shareItem);

                                // Falls back to the app name when the track label comes out empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);

                        if (infoItem != null) {
                            // Set before showDialog, because onPrepareDialog reads it to start the
                            // fetch.
                            pendingTrack = infoItem;

                            showDialog(FINDING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem albumItem = playlist.getItem(position);

                        if (albumItem != null && albumItem.isDownloadable() && !albumItem.sourceType.isStream()) {
                            // A new request code for every download, so each track's play intent
                            // keeps its own extras.
                            int reqCode = RequestCodes.next();

                            PendingIntent autoPlay = createPlayPendingIntent(this, playlist, position, albumItem.title, reqCode);

                            if (autoPlay != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download, with autoplay and the play intent, is sent as a
                                // DOWNLOAD intent, which also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(albumItem.url, false, true, autoPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", albumItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast24393");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);

                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.sourceType.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.url, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", downloadItem.url);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);

                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24393");
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act on the service only when it plays this
                        // playlist and the chosen row is its active track.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);
                        boolean reset = false;

                        // The active track is sought to 0 and its saved cache progress reset. Any
                        // other row only has its saved progress reset, which needs the cache
                        // service. The list is redrawn when either happened.
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String urlNM = playlist.getUrl(position);

                                audioCacheService.setProgress(urlNM, 0);
                            }

                            reset = true;
                        } else if (audioCacheService != null) {
                            String urlNM = playlist.getUrl(position);

                            audioCacheService.setProgress(urlNM, 0);

                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);

                        if (deleteItem != null) {
                            // Deletes through the bound service, or by sending a DELETE intent,
                            // which starts the service, when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", deleteItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Moves the playlist cursor, then plays the row only if the adapter has an item there and the
     * service is known. The play intent carries the resume position saved in the cache, and the
     * service is bound again if the connection was lost.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter, so before refreshPlaylistView has set one nothing
        // plays.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);

                if (audioCacheService != null) {
                    // The value from getSavedPosition is sent as SEEK_TO only when it is 0 or more.
                    int pos = audioCacheService.getSavedPosition(audioItem.url);
                    // Nothing is sent when no position is saved, and the service then starts from
                    // its default.
                    if (pos >= 0) {
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", pos);
                    }
                }

                startService(intent);
                // Cleared so the next status text looks the title view up again.
                titleView = null;

                // audioService can still be set after an unexpected disconnect, so binding here
                // brings the connection back.
                if (!serviceBound) {
                    serviceStarting = true;

                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Gives the manager an empty playlist with this screen's settings, then asks it to fill that
     * playlist from the four resource arrays and save the result to the JSON file. The result
     * arrives as PLAYLIST_EXPANDED or an error, and the spinner runs until then. The playlist must
     * be set before the intent, since the manager reads it from its static field.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24393_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Podcast24393/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24393_Episode";

        Podcast24393_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24393_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24393_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24393_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24393_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24393_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache
     * source, then restores the list position and runs any pending auto-play. Auto-play needs the
     * bound service and starts only when the service is stopped, or paused on another playlist.
     * For example, with AutoPlayTrack 2 and a stopped service, row 2 plays; with the service
     * paused on this playlist, the request is only cleared.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24393));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();

                if (pa != null) {
                    pa.setPlaylist(playlist);

                    if (audioCacheService != null) {
                        pa.setCacheSource(audioCacheService);
                    }
                }
            }

            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (playFirstPending) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, playFirstPending is left as it is.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Picks the playlist's shuffle mode, then the service's play order, and finally sequential
     * when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleModeNM = null;

        if (shuffleModeNM == null) {
            if (playlist != null) {
                shuffleModeNM = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModeNM = audioService.getPlayOrder();
            } else {
                shuffleModeNM = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleModeNM;
    }

    /**
     * Reads the row saved by savePlaybackState from this activity's private preferences, scrolling
     * to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index. When no row is fully visible, -1 is stored as 0 so restoreScrollPosition scrolls to
     * the top.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();

                        editor.putString("playerState", playerState);

                        String currentTrackKey = "currentTrack";
                        int currentTrackIndex = playlist.getCurrentIndex();

                        editor.putInt(currentTrackKey, currentTrackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist the same as this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so access counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without a TelephonyManager the device counts as having telephony; only a phone type of
        // NONE counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only the mounted state passes; a read-only mount fails.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item when the menu has it. Otherwise it sets progressWhenReady so
     * onCreateOptionsMenu expands it later; for example, a refresh started in onCreate, before the
     * menu exists, shows its spinner once the menu is built.
     */
    private void showRefreshAction() {
        boolean startAnimation = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startAnimation = false;
        }
        progressWhenReady = startAnimation;
    }

    /**
     * Clears progressWhenReady even when there is no item, so a later menu build starts no
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.action.SAVE", null, this, Podcast24393_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24393_playlist.json");

        // The manager saves whatever playlist its static field holds, so it must be set before the
        // intent is sent.
        Podcast24393_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    private static String getAnalyticsEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions are ignored. The playlist goes to the manager's static field, which
        // is how the episode activity reads it, and the launch goes through AdLoader.
        if (position >= 0) {
            Intent episodeIntent = new Intent(this, Podcast24393_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", position);

            Podcast24393_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.launch(this, new IntentLauncher(this, episodeIntent));
        }
    }

    /**
     * The options depend on cache status and on whether this row is the service's current track.
     * While the cache service is not bound, only the ringtone, notification and alarm entries,
     * share and track info are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Playback and cache entries are added only while the cache service is bound, because
            // they depend on its records.
            if (audioCacheService != null) {
                boolean isCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);

                // Rows that can be downloaded but are neither local files nor cached get the
                // download, cancel and stream entries. Every other row gets play, pause, stop,
                // rewind and delete, chosen from the playlist's playback state.
                if (item != null && item.isDownloadable() && !(item.isLocalFile() || audioCacheService.hasCachedFile(item.url))) {
                    if (canDownload) {
                        String urlNM = item.url;
                        CacheItem.CacheStatus status;
                        // Download entries appear only when the record is not queued, downloading,
                        // downloaded or playing; "download and play" is also left out while the
                        // record is streaming.
                        boolean queueOrDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(urlNM)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;

                        if (queueOrDownload) {
                            if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String urlNM = item.url;
                    // Cancel is offered only while the download is in progress.
                    boolean downloading = audioCacheService != null
                            && audioCacheService.getStatus(urlNM) == CacheItem.CacheStatus.DOWNLOADING;

                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    urlNM = item.url;
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the record is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(urlNM)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered while the active track plays or is paused, and rewind only
                    // when the service reports a position above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        // Rewind appears only when there is progress to undo: a position above 0
                        // for the current track, otherwise a getSavedPosition value above 0.
                        boolean hasPosition = audioService != null ? audioService.getCurrentPosition() > 0 : false;

                        if (hasPosition) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean hasPosition = audioCacheService.getSavedPosition(item.url) > 0;

                        if (hasPosition) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered on every row except the active one while it is playing. For
                    // example, the active row while paused shows play, stop and, with a position
                    // above 0, rewind.
                    boolean canPlay = !isCurrent || state != AudioService.PlaybackState.Playing;

                    if (canPlay) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        boolean hasPosition = audioService != null ? audioService.getCurrentPosition() > 0 : false;

                        if (hasPosition) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean hasPosition = audioCacheService.getSavedPosition(item.url) > 0;

                        if (hasPosition) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache holds a file for the row.
                    if (item != null && audioCacheService.hasCachedFile(item.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // These entries follow the playback entries on every valid row, each behind its own
            // flag except track info.
            if (ringtonePermissionPending) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationPermissionPending) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmPermissionPending) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Runs off the main thread and returns whether any row's cache record changed; onPostExecute
     * then redraws the list on the main thread. Each loop checks isCancelled on every row, so
     * onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        public CacheSyncTask() {}

        @Override
        protected final Boolean doInBackground(Void... voidArr) {
            boolean needsRefresh = false;
            // Read once, since onStop may clear the field while this runs.
            final AudioCacheService audioCacheService = Podcast24393.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Readable storage is needed to trust that a cached file exists, and writable
                // storage to resume queued downloads; this local canDownload shadows the static
                // field.
                boolean canCache = StorageUtils.isExternalStorageReadable();
                boolean canDownload = StorageUtils.isExternalStorageWritable();

                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false, and every check
                    // of the current track below is then false or skipped for every row.
                    AudioItem current = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int index = 0;

                    for (int size = playlist.size(); index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentItem = playlist.getItem(index);

                        if (currentItem != null) {
                            String url = currentItem.url;
                            boolean isTrackItem = currentItem.isSameTrack(current);

                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                // A flagged record whose file is gone, or cannot be checked
                                // because storage is unreadable, loses its flag. An unflagged
                                // DOWNLOADED record is flagged when its file exists and set to
                                // NONE when it does not. For example, a downloaded episode whose
                                // file was removed falls back to NONE and shows download entries
                                // again.
                                if (cacheItem.flagged) {
                                    if (!(canCache && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setFileFlag(url, false);

                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canCache && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        audioCacheService.setFileFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // A download left queued is started again, but only for
                                // downloadable non-stream items and only with writable storage.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.sourceType.isStream()) {
                                        audioCacheService.download(currentItem.url, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isCurrent || !isTrackItem) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);

                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING while
                            // playing and prepared, PLAYING while playing but not yet prepared,
                            // and PAUSED while paused.
                            if (isCurrent && isTrackItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isPrepared()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }

                                    needsRefresh = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);

                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; the continue statements
                    // skip rows that needed no change, so needsRefresh is set only for changed
                    // records.
                    int index = 0;

                    for (int size = playlist.size(); index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String url = item.url;

                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                if (cacheItem.flagged) {
                                    if (!(canCache && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setFileFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canCache && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        audioCacheService.setFileFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needsRefresh);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean bool) {
            boolean changed = bool.booleanValue();

            // A cancelled task never redraws, even if it found changes.
            if (!isCancelled() && changed && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the shown one, with
     * repeat OFF and the shuffle mode kept, is matched to the service and redrawn; a loaded one is
     * also saved, and an expanded one stops the spinner. A failed load starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playing = false;
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service had no playlist or had
                // the one being replaced, so it should get the new one too.
                playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatModeNM = Playlist.RepeatMode.OFF;

                // Read before the playlist is replaced, so the new copy keeps the mode the user
                // had.
                Playlist.ShuffleMode shuffleModeNM = currentShuffleMode();
                Playlist newPlaylist = Podcast24393_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeNM;
                    playlist.shuffleMode = shuffleModeNM;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else {
                if ("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Without a usable saved file, the playlist is rebuilt from resources.
                    expandPlaylist();
                } else if ("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                    Playlist.RepeatMode repeatModeNM = Playlist.RepeatMode.OFF;

                    Playlist.ShuffleMode shuffleModeNM = currentShuffleMode();
                    Playlist newPlaylist = Podcast24393_PlaylistManager.getCurrentPlaylist();

                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatModeNM;
                        playlist.shuffleMode = shuffleModeNM;

                        syncWithServicePlaylist(playlist);
                        refreshPlaylistView();
                        if (playing) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }

                        supportInvalidateOptionsMenu();
                    }

                    hideRefreshAction();
                } else if ("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");

                    if (statusText != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                        switch (status) {
                            case ERROR_EXPANDING: {
                                hideRefreshAction();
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
    }

    /**
     * Keeps the list in step with the cache: status changes redraw, a deleted file of this
     * playlist shows a toast, a reload of either cache file starts a new sync and redraws, and an
     * error with a message shows it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromURI;

            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0 && playlist != null) {
                    playlist.indexOf(fromURI);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromURI);

                        // The toast shows only when the deleted url belongs to this playlist.
                        if (index != -1) {
                            Toast.makeText(Podcast24393.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");

                // Only the two cache files this activity switches to and merges start a sync.
                if (fromURI != null && (fromURI.equals("audio_cache.dat") || fromURI.equals("Podcast24393_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24393.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the service only while it plays this playlist, so another screen's playback does not
     * change this list. State changes redraw the rows, position updates move the seek bar and
     * time, and errors show in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerTypeCode = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra is read as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set and error results that SetRingtoneService broadcasts.
     */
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
     * Kept in statusText so onSaveInstanceState can save it, then written to the title view, which
     * is looked up only while the field is null.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}
