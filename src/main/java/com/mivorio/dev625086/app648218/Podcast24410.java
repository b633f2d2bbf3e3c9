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
 * Implements the button click listener and the adapter's episode-click and context-menu listener
 * interfaces, which is why updatePlaylistView passes this activity into PlaylistAdapter several
 * times.
 */
public class Podcast24410 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it holds for every instance of this screen; it gates only the download-and-play
     * and download entries in onCreateItemContextMenu, while the cancel and stream entries are
     * offered regardless.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with the material key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Assigned by audioConnection when a bind completes and cleared only in onDestroy, so after
     * onStop unbinds it can still hold the last service until the activity is destroyed or bound
     * again.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound follows the cache connection; cacheStarted is set as soon as onStart starts and
     * binds the cache service, so a second onStart before the callback arrives does not bind
     * twice. onStop resets both when bound.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Null until cacheConnection connects and again after onStop; the download and delete menu
     * actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest reconciliation pass; startCacheSync replaces it without cancelling the previous one,
     * and onStop cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppThemeId, and both share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int iconResId;
    /**
     * The trackInfo strings hold the text of the track info dialog (id 2): showTrackInfo and the
     * result helpers fill them, onPrepareDialog copies them into views, and the bundle saves and
     * restores them so a recreated dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Vertical scroll of the dialog's description; onSaveInstanceState reads it from the live
     * scroll view, and onPrepareDialog posts a scrollTo with it.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched, so non-null marks a fetch in progress. It is saved
     * as GettingTrackInfo, and a restored non-null value makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch started in onPrepareDialog; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL in isNewBadHtml: stream info is fetched only for a URL that
     * differs from this value. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file resource arrays exist; such a playlist goes through the
     * manager service, reacts to onRestart and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start at track 0 once both service and playlist are present; onCreate sets it
     * false and both consumers clear it after one attempt.
     */
    private boolean autoPlayFromStart;
    /**
     * Set true when the framework asks for a non-configuration instance and false on every
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refreshNeeded is
     * false and the item is removed.
     */
    private MenuItem refreshMenuItem;
    private String statusText;
    /**
     * Remembers that showRefreshButton ran before the menu existed; onCreateOptionsMenu replays it
     * once the refresh item is found. It is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for playlists backed by
     * the resource arrays.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource trackInfoHolder;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoShoutcast;
    /**
     * Views are looked up on first use and cached; onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView as well.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last toolbar colour from onToolbarSwatchReady; a value of -1 leaves the previous one.
     */
    private int toolbarColor;
    private View trackInfoView;
    /**
     * pendingRequestCode and pendingTrackIndex carry one set-as request (1 ringtone, 2
     * notification, 3 alarm, the same numbers as the context-menu group ids) across permission
     * dialogs and the settings screen; -1 in either means nothing is pending.
     */
    private int pendingTrackIndex;
    private int pendingRequestCode;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences.getDefaultPlayMode in every
     * onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast created on first use and reused by setRepeatMode and the shuffle button, so each
     * new message replaces the text of the same toast.
     */
    private Toast toast;
    private int lastPositionUnused;
    private int lastDurationUnused;
    /**
     * audioBound follows the connection; audioBindRequested is set when a bind is issued so
     * onStart and playTrack do not bind again before the callback. onStop clears both after
     * unbinding.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Feature switches, all true from the constructor; each one hides its context-menu entry and
     * also guards the matching case in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Keeps the share item in the options menu as an action with an icon; false removes it.
     */
    private boolean shareVisible;
    /**
     * Blink phase for blinkTask: when true the current time label is made visible, when false
     * invisible, and each run flips it.
     */
    private boolean downloadOptionsEnabledFlag;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; the dialog
     * code uses it to run changes after the current callback returns.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is played
     * once when both service and playlist are ready, then reset.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    // Toggles the current time label on and off
    private BlinkTimer blinkTask;
    // Updates the seek bar and time label once a second while playing
    private Runnable progressUpdater;

    /**
     * Sets the sentinel values and builds the two service connections and two runnables; these
     * anonymous classes read the activity's fields when they run, not when they are built.
     */
    public Podcast24410()
    {
        iconResId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        lastPositionUnused = -536870913;
        lastDurationUnused = -536870913;
        audioBound = false;
        audioBindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareVisible = true;
        downloadOptionsEnabledFlag = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is cast to ServiceBinder and the service read from its
                // serviceReference; any other binder type throws ClassCastException here.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                audioBound = true;
                // Reconciles the two playlists: if the service already holds a non-empty playlist
                // with the same identity, this screen adopts the service's object; if the service
                // holds none or an empty one, it takes this screen's playlist. A different
                // non-empty playlist in the service is left alone.
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(isLocalCacheEnabled());
                            // The adapter is switched to the adopted object too, so the list and
                            // the service read one playlist.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isLocalCacheEnabled());
                    }
                    // Starts a reconciliation pass now that the service's current item and state
                    // can be compared with the cache records.
                    startCacheSync();
                    // A pending auto-play is used once. A track index from the launching intent
                    // wins over starting at the first track, and both are cleared afterwards. As in
                    // updatePlaylistView, playback starts only when the service is stopped, or
                    // paused on a different playlist.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a paused service holding a different playlist gives true; one
                    // paused on this playlist gives false, so its pause is kept; a playing service
                    // gives false.
                    boolean mayStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                    if(autoPlayTrack >= 0)
                    {
                        if(mayStart)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFromStart = false;
                    } else
                    if(autoPlayFromStart)
                    {
                        if(mayStart)
                            playTrack(0);
                        autoPlayFromStart = false;
                    }
                }
                // Makes onPrepareOptionsMenu run again, where the go-to-current-track item depends
                // on audioService.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag drops; audioService keeps its reference.
                audioBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheBound = true;
                // The shared cache file is selected first and this screen's own file merged into
                // it; onStart repeats the same two calls when the service is still bound.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24410_cache.dat");
                // The player's cache use is switched on only when it is playing this screen's
                // playlist.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setCacheEnabled(true);
                // recyclerView is assigned in onCreate, before onStart or playTrack can bind.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setCacheSource(audioCacheService);
                // The cache records are now reachable, so another pass runs; the audio connection
                // may already have started one.
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                // Rows stop reading cache state from the disconnected service, and trackInfoHolder
                // is dropped with it.
                cacheBound = false;
                trackInfoHolder = null;
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setCacheSource(null);
            }
        };
        // Each run flips the time label between visible and invisible; BlinkTimer decides when it
        // runs.
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                if(currentTimeView != null)
                {
                    if(downloadOptionsEnabledFlag)
                        currentTimeView.setVisibility(0);
                    else
                        currentTimeView.setVisibility(4);
                    downloadOptionsEnabledFlag = !downloadOptionsEnabledFlag;
                }
            }
        });
        // Reschedules itself on the seek bar every 1000 ms while the service reports playing; once
        // playback stops it is not posted again. Without a service or a seek bar a run does
        // nothing.
        progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                if(audioService != null && seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 goes to the seek bar as it is, and the label shows 0:00 instead of a
                    // formatted time.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share text title (album, artist, date) followed by the URL, wrapped in the
     * listening_to string. Each bracketed part is added only when non-empty, with a comma between
     * parts. Example: title Ep 1 with artist Ann and no album or date gives Ep 1 (Ann), a space
     * and the URL. Without a title the URL alone is used, and with neither the format receives an
     * empty string.
     */
    private String describeTrack(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String publishedDate = audioitem.publishedDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = publishedDate != null && publishedDate.length() > 0;
                // With album, artist and date all empty there are no brackets: Ep 1, a space and
                // the URL.
                if(hasAlbum || hasArtist || hasDate)
                {
                    String withDetails = title + " (";
                    if(hasAlbum)
                    {
                        withDetails = withDetails + album;
                        if(hasArtist)
                            withDetails = withDetails + ", " + artist;
                        if(hasDate)
                        {
                            // The published date is parsed by DateParser and formatted with
                            // DateUtils for this context; it comes last in every combination.
                            Date date = DateParser.parse(publishedDate);
                            withDetails = withDetails + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else
                    if(!hasArtist)
                    {
                        if(hasDate)
                        {
                            Date date = DateParser.parse(publishedDate);
                            withDetails = withDetails + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else
                    {
                        withDetails = withDetails + artist;
                        if(hasDate)
                        {
                            Date date = DateParser.parse(publishedDate);
                            withDetails = withDetails + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = withDetails + ")";
                }
                // title is non-empty on this path, so a single space always separates it from the
                // URL; a null URL is appended as the text null by string concatenation.
                text = (title.length() > 0 ? title + " " : title) + audioitem.url;
            } else
            {
                String uri = audioitem.url;
                if(uri != null && uri.length() > 0)
                    text = audioitem.url;
            }
        }
        return getString(com.mivorio.dev625086.app648218.R.string.listening_to, text);
    }

    /**
     * requestCode must differ between calls whose intents differ only in extras, such as track
     * index, playlist id or title. Otherwise PendingIntent.getService returns the existing token
     * with its old extras. The caller passes RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        // FLAG_IMMUTABLE stops the holder of the token from filling in or changing the intent's
        // extras.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the PLAY intent aimed at AudioService: track index, player type 2, the playlist id
     * when known, the manager's preferences name, an optional title, and a nested PendingIntent
     * wrapping the manager's load intent for the playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if(playlist != null)
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24410_PlaylistManager.getPrefsName());
        // Null and empty titles are both left out rather than sent as empty extras.
        if(title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        Intent loadIntent = Podcast24410_PlaylistManager.createLoadIntent(context, "Podcast24410_playlist.json");
        // The nested token gets its own RequestCodes.next() value, so it does not share a request
        // code with the outer token.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * Second step of setting a sound: makes sure storage write permission is held, then calls
     * setSoundAs. The pair is stored first so the rationale dialog and onRequestPermissionsResult
     * know what to finish. The permission request reuses requestCode 1, 2 or 3 as its own code,
     * which is how onRequestPermissionsResult maps the grant back.
     */
    private void requestSaveAccess(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held; any
        // other value takes the rationale or request path.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and the system request is made only from its positive button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(com.mivorio.dev625086.app648218.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // -2 is the negative button and -1 the positive, as DialogInterface
                        // numbers them; declining clears the pending pair.
                        case -2:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case -1:
                            // Uses the stored pendingRequestCode, which at this point equals the
                            // requestCode argument stored above.
                            ActivityCompat.requestPermissions(Podcast24410.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returns with the pair still set, to be consumed in onRequestPermissionsResult or
                // cleared by the dialog.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Permission already held: request codes map to sound types 1 to 1, 2 to 2 and 3 to 4, so
        // an alarm request (3) calls setSoundAs(trackIndex, 4). Any other code does nothing.
        switch(requestCode)
        {
        case 1:
            setSoundAs(trackIndex, 1);
            break;

        case 2:
            setSoundAs(trackIndex, 2);
            break;

        case 3:
            setSoundAs(trackIndex, 4);
            break;

        default:
            break;
        }
        // The request finished synchronously, so nothing is pending any more.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the max age, in milliseconds, passed to the manager.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Sends a LOAD request for the playlist JSON with the given age; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and NOT_LOADED leads
        // to refreshPlaylist.
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.LOAD", null, this, Podcast24410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24410_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies a repeat mode in three places: the service when bound, the playlist, and the
     * REPEAT_MODE entry of a preferences file written with commit, so the write completes before
     * returning. A null or empty message skips the toast, which the options menu uses for its
     * silent changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        // The key lives in the preferences file named after SoundBoardActivity, not in this
        // activity's own getPreferences file used for the scroll row.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when a cache service is given, the name is non-empty and a file exists at the path
     * the service builds from that name; CacheSyncTask calls it on its background thread.
     */
    private static boolean isDownloadedFile(AudioCacheService cache, String fileName)
    {
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true; from 23
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23)
        {
            if(!Settings.System.canWrite(this))
                canWrite = false;
            else
                canWrite = true;
        }
        return canWrite;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. resultCode is not used;
     * access is re-read with canWriteSettings, and only then does the flow move on to the storage
     * permission with the stored pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // Both stored values must be set; the flow re-enters requestSaveAccess, which now
                // checks the storage permission.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSaveAccess(pendingRequestCode, pendingTrackIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called with a stream fetch result. Clears the pending fetch at once, then on the handler
     * removes the progress dialog (id 3), fills the dialog fields and shows the info dialog (id
     * 2), whose onPrepareDialog copies the fields into views.
     */
    void showTrackInfo(final AudioItem audioitem, final StreamInfo streaminfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String streamDetails;
                    // StreamInfo.empty() is compared by reference; without real info only the
                    // title is shown and the stream details row is hidden because its text is
                    // empty.
                    if(streaminfo != null && streaminfo != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title Morning Show with now-playing Song A gives Morning Show,
                        // a blank line, then Song A.
                        if(streaminfo.getNowPlaying().length() > 0)
                            trackInfoTitle = audioitem.title + lineSeparator + lineSeparator + streaminfo.getNowPlaying();
                        else
                            trackInfoTitle = audioitem.title;
                        String status;
                        // online is read as a flag: any non-zero value shows the online status.
                        if(streaminfo.online != 0)
                            status = getString(com.mivorio.dev625086.app648218.R.string.metadata_status_online);
                        else
                            status = getString(com.mivorio.dev625086.app648218.R.string.metadata_status_offline);
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        streamDetails = new StringBuilder().append(status).append(lineSeparator)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_current_listeners,
                                        Integer.valueOf(streaminfo.currentListeners), Integer.valueOf(streaminfo.uniqueListeners))).append(lineSeparator)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_peak_listeners,
                                        Integer.valueOf(streaminfo.peakListeners))).append(lineSeparator)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_max_listeners,
                                        Integer.valueOf(streaminfo.maxListeners))).append(lineSeparator)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_bitrate,
                                        Integer.valueOf(streaminfo.bitrate))).toString();
                    } else
                    {
                        trackInfoTitle = audioitem.title;
                        streamDetails = "";
                    }
                    trackInfoShoutcast = streamDetails;
                    // Stream results carry no artist, album or year; empty strings make
                    // onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24410TrackInfoResultCallback, Podcast24410ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void cancelTrackInfoWait()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
     * the dialog's views from the fields.
     */
    void updateTrackInfoWithLogo()
    {
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void startTrackInfoDismissTimer()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The same click listener serves both buttons, so callers switch on which; the cancel listener
     * covers dismissal by cancel, such as the back key.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(0x104000a, onclicklistener).setNegativeButton(0x1040000, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null gives false. Example: with
     * lastBadHtml null any stream URL gives true, and a URL equal to lastBadHtml gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean isNew;
        if(uri == null)
        {
            isNew = false;
        } else
        {
            if(uri.equals(lastBadHtml))
                isNew = false;
            else
                isNew = true;
        }
        return isNew;
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it, and finds the title view on
     * first use; without the view the text is still stored.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.mivorio.dev625086.app648218.R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. Callers in
     * PlaylistManagerReceiver assign playlist to the new object first, so the isSame check
     * compares the service's playlist with newPlaylist itself. Nothing happens without a service
     * or a new playlist.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            // A service with no playlist simply receives the new one.
            if(current != null)
            {
                Playlist.ensureInitialized();
                // When the service holds another object, it must share the new playlist's
                // identity; otherwise the service keeps its own list and this returns early.
                if(!current.isSame(playlist))
                {
                    if(!current.isSamePlaylist(newPlaylist))
                        return;
                    // Example: service index 3 still pointing at its current item keeps 3. If the
                    // index is -1 or points elsewhere, the current item is searched in
                    // newPlaylist, first as an item and then by URL; a match at 5 gives 5, none
                    // gives -1.
                    int currentIndex = current.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.isSameItem(current.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            currentIndex = newPlaylist.indexOfItem(item);
                            if(currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(item.url);
                        } else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves the new list's own
                    // current index as it is.
                    if(newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied whenever the service had a playlist, including when
                // it held the same object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays one row: marks it current, hands the playlist to the service and starts PLAY with the
     * index. The item comes from the adapter, so with no adapter, no item at that index, or no
     * service, only the current index moves.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track;
        if(adapter != null)
            track = adapter.getItem(trackIndex);
        else
            track = null;
        if(track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            if(audioCacheService != null)
            {
                // A saved position of 0 or more is sent as SEEK_TO; a negative value sends no
                // SEEK_TO.
                int position = audioCacheService.getSavedPosition(track.url);
                if(position >= 0)
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
            }
            startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            trackTitleView = null;
            // When the screen holds no binding, the same PLAY intent is used to bind, so
            // audioConnection runs again.
            if(!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, 1);
            }
        }
    }

    /**
     * Last step of setting a sound: checks in order that external storage is mounted, a playlist
     * exists, the index gives an item, the item is not a live stream, and for ringtones (type 1)
     * that the device has telephony; the first failing check shows a toast. Otherwise
     * SetRingtoneService is started with the item, the playlist's asset folder and the type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setSoundAs(int trackIndex, int soundType)
    {
        if(isExternalStorageMounted()){
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if(item != null)
                {
                    if(item.sourceType.isStream())
                        Toast.makeText(this, getString(com.mivorio.dev625086.app648218.R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(soundType)
                        }), Toast.LENGTH_LONG).show();
                    else if(!hasTelephony() && soundType == 1)
                        Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, com.mivorio.dev625086.app648218.SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", ((android.os.Parcelable) (item)));
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(com.mivorio.dev625086.app648218.R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound types used by setSoundAs: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws IllegalArgumentException; requestSaveAccess and onRequestPermissionsResult pass
     * only these three.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameResId;
        switch(soundType)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());

        case 1: // '\001'
            nameResId = com.mivorio.dev625086.app648218.R.string.ringtone;
            break;

        case 2: // '\002'
            nameResId = com.mivorio.dev625086.app648218.R.string.notification_sound;
            break;

        case 4: // '\004'
            nameResId = com.mivorio.dev625086.app648218.R.string.alarm_sound;
            break;
        }
        return getString(nameResId);
    }

    private static String getEventName(){
        // Returns podcast_event: Podcast lowercased, then _event appended.
        StringBuilder sb = new StringBuilder("Podcast");
        String name = sb.toString();
        String lowerCaseName = name.toLowerCase();
        String eventName = (new StringBuilder(lowerCaseName)).append("_event").toString();
        return eventName;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: an empty MANUAL playlist
     * with the fixed name, the current shuffle mode and repeat OFF is registered as the manager's
     * current playlist, then EXPAND is sent with the file, title, description and type arrays, the
     * JSON filename and the save-after-expanding flag. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24410_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24410/podcast_playlist_20";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // getShuffleMode is read before anything is replaced, so the old playlist's shuffle mode
        // carries over.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24410_Episode";
        Podcast24410_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_titles);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24410_playlist.json");
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshButton();
    }

    /**
     * Binds the list to playlist: creates the adapter on the first call, otherwise swaps in the
     * playlist and any bound cache service. It then restores the saved scroll row and consumes a
     * pending auto-play under the same start test as audioConnection. Without a RecyclerView it
     * does nothing.
     */
    private void updatePlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, com.mivorio.dev625086.app648218.R.layout.podcast_list_row_podcast24410));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }
        // The scroll row is restored on every update, so a reload jumps back to the row saved at
        // the last pause or refresh.
        restoreScrollPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The intent's track wins over starting at 0; both requests are cleared after one
                // attempt even when the service was busy.
                autoPlayTrack = -1;
            } else
            {
                // No auto-play is pending, so this returns with autoPlayFromStart already false.
                if(!autoPlayFromStart)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayFromStart = false;
        }
    }

    /**
     * Order of sources: the playlist, then the service's play order, then SEQUENTIAL. Example: no
     * playlist yet and a bound service in SHUFFLE gives SHUFFLE, so a playlist built by
     * refreshPlaylist keeps the player's order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getPlayOrder();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    private void restoreScrollPosition()
    {
        // Reads the listIndex row saved by saveScrollPosition from this activity's own
        // preferences, 0 when none was saved, and scrolls there.
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.mivorio.dev625086.app648218.R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (-1), plus the playlist's
     * playback state name and current index. Nothing is written before the layout manager exists.
     */
    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible;
            if(firstVisible == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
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
     * True when the bound service's playlist has this playlist's identity; the receivers and the
     * prev and next buttons use it to choose between commanding the service and moving the local
     * cursor.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing;
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            playing = true;
        else
            playing = false;
        return playing;
    }

    /**
     * Gives the same answer as canWriteSettings in a single expression.
     */
    private boolean canWriteSettingsPlaceholderUnused()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is returned or its phone type is anything but 0, so only a
     * device reporting type 0 is refused a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Compares with the mounted state string; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady is
     * set so onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshButton()
    {
        boolean waitForMenu;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else
        {
            waitForMenu = true;
        }
        progressWhenReady = waitForMenu;
    }

    /**
     * Collapses the action view if the item exists and drops any pending request to show it.
     */
    private void hideRefreshButton()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * The playlist is registered with the manager before SAVE is sent, the same order
     * refreshPlaylist and onEpisodeClick use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.SAVE", null, this, com.mivorio.dev625086.app648218.Podcast24410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24410_playlist.json");
        Podcast24410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a new reconciliation pass; an earlier pass is not cancelled, only replaced in the
     * field, so onStop can cancel just the newest.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if(cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    private static boolean isLocalCacheEnabled()
    {
        return true;
    }

    /**
     * True only with a cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; STREAMING and NONE qualify, so a streaming item can still be queued for download.
     */
    private boolean isDownloadQueueable(String url)
    {
        CacheItem.CacheStatus state;
        return audioCacheService != null && (state = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED
                && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
                && state != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * True only while the status is DOWNLOADING; it gates the cancel entry.
     */
    private boolean isDownloadInProgress(String url)
    {
        return audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Like isDownloadQueueable but refuses STREAMING instead of QUEUED, so a queued item can still
     * be streamed.
     */
    private boolean isPlayQueueable(String url)
    {
        CacheItem.CacheStatus state;
        return audioCacheService != null && (state = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.STREAMING
                && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
                && state != CacheItem.CacheStatus.PLAYING;
    }

    // onClick on audio item
    @Override
    public final void onEpisodeClick(int trackIndex)
    {
        // Negative indexes are ignored. Otherwise the episode screen is opened for the index, with
        // the playlist registered with the manager first, and the launch goes through
        // AdLoader.launch with an IntentLauncher instead of startActivity.
        if(trackIndex < 0)
        {
            return;
        }

        Intent intent = new Intent(Podcast24410.this, Podcast24410_Episode.class);
        intent.addFlags(0x4000000);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast24410_PlaylistManager.setCurrentPlaylist(playlist);
        IntentLauncher launcher = new IntentLauncher(this, intent);

        AdLoader.launch(this, launcher);
    }

    /**
     * Each added item carries the action in its group id and the playlist index in its item id.
     * onContextItemSelected reads them back the same way, so both sides must change together.
     * Group ids are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and
     * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and
     * 19 delete. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            // The header shows the item's title, or the generic menu title when the item is null.
            if(item != null)
                contextmenu.setHeaderTitle(item.title);
            else
                contextmenu.setHeaderTitle(com.mivorio.dev625086.app648218.R.string.audio_context_menu_title);
            // Playback and cache entries need the cache service; without it only the set-as, share
            // and info entries appear.
            if(audioCacheService != null)
            {
                AudioService.PlaybackState playbackState;
                boolean isActiveTrack;
                // Remote downloadable items with no cached file get the download and stream
                // entries; local files, cached files and non-downloadable items take the play
                // branch below.
                if(item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.url))
                {
                    if(downloadOptionsEnabled)
                    {
                        boolean canDownload = isDownloadQueueable(item.url);
                        if(canDownload)
                        {
                            // Download-and-play is hidden while the item is already streaming;
                            // plain download stays.
                            if(audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
                                contextmenu.add(11, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_download_and_play);
                            contextmenu.add(12, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_download);
                        }
                    }
                    if(isDownloadInProgress(item.url))
                        contextmenu.add(13, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_cancel_download);
                    boolean canStream = isPlayQueueable(item.url);
                    if(canStream)
                        contextmenu.add(14, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_stream);
                    // The player actions below apply only when the service holds this playlist and
                    // the index is playable. That also guarantees audioService is non-null
                    // wherever isActiveTrack is true.
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex))
                    {
                        isActiveTrack = true;
                    } else
                    {
                        isActiveTrack = false;
                    }
                    if(isActiveTrack && audioService.isPlaying())
                        contextmenu.add(16, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_pause);
                    // For the active track rewind depends on the live position; for any other
                    // track on the position saved in the cache.
                    if(isActiveTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextmenu.add(17, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getCurrentPosition() > 0)
                            contextmenu.add(18, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getSavedPosition(item.url) > 0)
                        contextmenu.add(18, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                } else
                {
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex))
                    {
                        isActiveTrack = true;
                    } else
                    {
                        isActiveTrack = false;
                    }
                    // This branch reads the playback state from the playlist object rather than
                    // asking the service; when the service adopted this playlist in
                    // audioConnection they are one object.
                    playbackState = playlist.playbackState;
                    // Play is offered unless this row is active and Playing; pause appears while
                    // Playing or Preparing, and stop in any state but Stopped.
                    if(!isActiveTrack || playbackState != AudioService.PlaybackState.Playing)
                        contextmenu.add(15, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_play);
                    if(isActiveTrack)
                    {
                        if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            contextmenu.add(16, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_pause);
                        if(playbackState != AudioService.PlaybackState.Stopped)
                            contextmenu.add(17, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getCurrentPosition() > 0)
                            contextmenu.add(18, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getSavedPosition(item.url) > 0)
                        contextmenu.add(18, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                    // Delete appears only when a cached file exists for the item.
                    if(item != null && audioCacheService.hasCachedFile(item.url))
                        contextmenu.add(19, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_delete);
                }
            }
            // These entries are added whether or not the cache service is bound, and track info
            // (group 6) is added for every valid index.
            if(ringtoneEnabled)
                contextmenu.add(1, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_notification);
            if(alarmEnabled)
                contextmenu.add(3, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_alarm);
            if(shareEnabled)
                contextmenu.add(4, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_share);
            contextmenu.add(6, trackIndex, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The analytics title is the activity title string; the type is the fixed Podcast label, which
     * also serves as the event category in Analytics.trackEvent.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev625086.app648218.R.string.Podcast24410_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev625086.app648218.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Player control buttons
    @Override
    public void onClick(View v)
    {
        // Handles the player buttons. Play hands the playlist to the service and starts PLAY at
        // the playlist's current index, 0 without a playlist; pause and stop only send their
        // actions; prev and next command the service when it plays this playlist and otherwise
        // move the local cursor. Play, pause and stop do nothing without a bound service.
        if(v != null){
            int viewId = v.getId();
            if(viewId == R.id.play){
                if(audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    // The same event is reported by the play button, download-and-play and the
                    // stream and play menu entries.
                    Analytics.trackEvent("Podcast", "Play", "Podcast24410");
                }
            }else if(viewId == R.id.pause){
                if(audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }else if(viewId == R.id.stop){
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }else if(viewId == R.id.prev){
                // isPlayingThisPlaylist being true implies audioService is non-null inside this
                // branch.
                if(isPlayingThisPlaylist()){
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null){
                    // With the service unbound or on another playlist, only the local cursor moves
                    // and the rows are redrawn; no playback starts.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(viewId == R.id.next){
                if(isPlayingThisPlaylist()){
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(viewId == com.mivorio.dev625086.app648218.R.id.indicator_shuffle){
                // Any mode other than SEQUENTIAL, SHUFFLE included, becomes SEQUENTIAL, and
                // SEQUENTIAL becomes SHUFFLE. Unlike repeat, the choice is not written to
                // preferences.
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                String message;
                if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL){
                    shufflemode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.mivorio.dev625086.app648218.R.string.audio_shuffle_is_on);
                }else{
                    shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.mivorio.dev625086.app648218.R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if(playlist != null)
                    playlist.shuffleMode = shufflemode;
                if(toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(message);
                toast.show();
            }else if(viewId == com.mivorio.dev625086.app648218.R.id.indicator_repeat){
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist the mode counts
                // as OFF, so a tap sets ONE_TRACK on the service and in preferences.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatmode){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev625086.app648218.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev625086.app648218.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev625086.app648218.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id carries the track index and the group id the action, as set in
        // onCreateItemContextMenu; -1 is not a track, so the superclass handles it.
        int trackIndex = menuitem.getItemId();
        if(trackIndex == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId()){
            case 1: //set as ringtone
                // Cases 1 to 3 need write-settings access first (API 23 and up) and storage access
                // second; the group id doubles as the request code through both steps.
                if(ringtoneEnabled){
                    if(canWriteSettings()){
                        requestSaveAccess(1, trackIndex);
                    }else{
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: //set as notification
                if(notificationEnabled){
                    if(canWriteSettings()){
                        requestSaveAccess(2, trackIndex);
                    }else{
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: //set as alarm sound
                if(alarmEnabled){
                    if(canWriteSettings()){
                        requestSaveAccess(3, trackIndex);
                    }else{
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: //share
                if(shareEnabled){
                    // Sends describeTrack's text with ACTION_SEND as text/plain; a missing
                    // playlist or item shows a toast and sends nothing.
                    Intent shareIntent = null;
                    if(playlist != null){
                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null){
                            String shareText = describeTrack(item);
                            if(shareText.length() == 0)
                                shareText = getString(com.mivorio.dev625086.app648218.R.string.listening_to, new Object[] {
                                    AppUtils.getAppName(this, iconResId)
                                });
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }else{
                            Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 11: //download and play
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only downloadable, non-stream items qualify; others are ignored without a
                    // message.
                    if(item != null && item.isDownloadable() && !item.sourceType.isStream())
                    {
                        // A fresh request code for each tap keeps each token's own track index and
                        // title, as buildPlayPendingIntent's notes require.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingintent = buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                        if(pendingintent != null)
                        {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent carrying AUTOPLAY and the
                            // token.
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.url, false, true, pendingintent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24410");
                        } else
                        {
                            Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: //download
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null && item.isDownloadable() && !item.sourceType.isStream())
                    {
                        // Same split as above: an intent with AUTOPLAY false when unbound, a
                        // direct download call when bound.
                        if(audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                        {
                            audioCacheService.download(item.url, false);
                        }
                    }
                }
                break;

            case 13: //cancel download
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                        audioCacheService.cancelDownload(item.url);
                }
                break;

            case 14: //stream
            // Stream and play both go through playTrack; nothing here tells them apart.
            case 15: //play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24410");
                break;

            case 16: //pause
                // Pause and stop act only on the service's active row of this playlist; for any
                // other row the selection does nothing but still counts as handled.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: //stop
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: //rewind
                // The active row seeks the service to 0 and clears its saved position; any other
                // row only has its saved position set to 0, which needs the cache service. Rows
                // are redrawn only if one of these ran.
                if(audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        rewound = true;
                    } else
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        rewound = true;
                    }
                    if(rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: //delete
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        // Without a bound cache service the delete goes out as a DELETE intent
                        // carrying the URL.
                        if(audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        } else
                        {
                            audioCacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                break;

            case 6: //description
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                        // for id 3 reads it to start the fetch.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * First step on API 23 and up: explains, then opens the system write-settings screen for this
     * package with request code 50. onActivityResult checks the grant and continues to
     * requestSaveAccess with the stored pair, while declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(com.mivorio.dev625086.app648218.R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialoginterface, int which)
        {
            switch(which)
            {
            case -2: 
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;

            case -1: 
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               // The package URI opens the settings page for this app alone.
               intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
               startActivityForResult(intent, 50);
               break;

            default:
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
               break;
            }
        }

            };
            DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

                    };
                    showPermissionDialog(message, onclicklistener, oncancellistener);
                    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
     * track, and then picks how the playlist arrives: loaded by the manager, built directly from
     * resources, or, while the manager is already busy, left to its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev625086.app648218.R.string.Podcast24410_activity_title);
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev625086.app648218.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field because saveScrollPosition and restoreScrollPosition use it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(iconResId == -1)
            iconResId = AppUtils.getAppThemeId(this);

        boolean gettingTrackInfo = false;
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // gettingTrackInfo records that a fetch was pending when the state was saved.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setStatusText(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFromStart = false;
        // Only when the manager is neither loading nor expanding does this screen start work
        // itself; otherwise it waits for the manager's broadcast.
        if(!Podcast24410_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasResources(this, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                long maxAgeMillis;
                // Max age 0 while a track info dialog or fetch is being restored, otherwise
                // 0x5265c00, the same 86400000 ms that onRestart passes.
                if(showingTrackInfo || gettingTrackInfo)
                {
                    maxAgeMillis = 0L;
                } else
                {
                    maxAgeMillis = 0x5265c00L;
                }
                loadPlaylist(maxAgeMillis);
            } else
            {
                // Without the arrays the playlist is built in place from the four resource arrays
                // and shown at once, with no manager or JSON file involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24410/podcast_playlist_20";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_titles, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_descriptions, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24410_Episode";
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else
        {
            // On a fresh start the flags are computed here; after recreation the bundle values
            // read above are kept.
            if(bundle == null)
            {
                refreshNeeded = Playlist.hasResources(this, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files);
                playlistExpandable = refreshNeeded;
            }
            // Restores the spinner while the manager is expanding; if the menu is not built yet,
            // progressWhenReady defers it.
            if(Podcast24410_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev625086.app648218.R.id.contentAdLayout));
        // The rotation is read once per creation, so every recreation records the current value.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Creates the two managed dialogs; their contents are set in onPrepareDialog on every show. Id
     * 2 is the info alert whose OK and cancel clear showingTrackInfo, and id 3 is the
     * indeterminate progress shown during a fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch(id){
        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can find its rows and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev625086.app648218.R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(com.mivorio.dev625086.app648218.R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(0x104000a, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int which)
            {
                showingTrackInfo = false;
            }

            
            });
            builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                showingTrackInfo = false;
            }

            
            });
            dialog = builder.create();
            
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(com.mivorio.dev625086.app648218.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling aborts the fetch and removes the dialog, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again. With no
                    // task running the progress dialog just closes.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }

            }
        );
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action with an icon or removes it, and keeps
     * refresh only when refreshNeeded; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.mivorio.dev625086.app648218.R.menu.podcast_list_options_menu, menu);
        if(shareVisible)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev625086.app648218.R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.mivorio.dev625086.app648218.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.mivorio.dev625086.app648218.R.id.share);
        }
        if(refreshNeeded)
        {
            // Holding the refresh item lets showRefreshButton expand it later.
            refreshMenuItem = menu.findItem(com.mivorio.dev625086.app648218.R.id.refresh);
            if(progressWhenReady)
                showRefreshButton();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev625086.app648218.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev625086.app648218.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled and the fetch fields cleared; audioService is dropped here,
        // since onStop leaves it set.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        // handled is 1 once the item is dealt with. Unhandled ids, and the shuffle and repeat items when they
        // do nothing, fall through to the superclass.
        int handled = 0;
        switch(itemId){
        case R.id.preferences:
            startActivity(new Intent(this, com.mivorio.dev625086.app648218.PodcastPreferences.class));
            handled = 1;
            break;

        case R.id.refresh:
            saveScrollPosition();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast24410");
            handled = 1;
            break;

        case R.id.goto_current_track:
            // Opens the episode screen at the current track only when the service plays this
            // playlist and it has a current index; every other case ends in the no_current_track
            // toast. The break inside the if skips that toast.
            if(playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if(samePlaylist && currentIndex != -1)
                {
                    Intent intent = new Intent(this, Podcast24410_Episode.class);
                    intent.addFlags(0x4000000);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast24410_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            }
            Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = 1;
            break;

        case R.id.share:
            String shareText = "";
            // While the service is active the text is listening_to with its now-playing text,
            // skipped when empty or equal to no_track, then the current item's URL after a space.
            // Example: now-playing Ep 3 and URL u give the formatted Ep 3 text, a space and u.
            // Without an active service describeTrack of the playlist's current item is used.
            if(audioService != null && audioService.isActive())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev625086.app648218.R.string.no_track)))
                    shareText = getString(com.mivorio.dev625086.app648218.R.string.listening_to, new Object[] {
                        nowPlaying
                    });
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null)
                {
                    if(shareText.length() > 0)
                        shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                    shareText = (new StringBuilder()).append(shareText).append(currentItem.url).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                shareText = describeTrack(playlist.getCurrentItem());
            // Falls back to listening_to with the app name when nothing was found.
            if(shareText.length() == 0)
                shareText = getString(com.mivorio.dev625086.app648218.R.string.listening_to, new Object[] {
                    AppUtils.getAppName(this, iconResId)
                });
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = 1;
            break;

        case R.id.repeat_mode_off:
            // The repeat and shuffle items act only with a playlist; otherwise handled stays 0 and
            // the superclass receives the item.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = 1;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = 1;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = 1;
            }
            break;

        case R.id.shuffle_mode_off:
            if(playlist != null)
            {
                // The shuffle items change only the playlist and write no preferences, unlike
                // setRepeatMode.
                playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = 1;
            }
            break;

        case R.id.shuffle_mode_on:
            if(playlist != null)
            {
                playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = 1;
            }
            break;

        case R.id.stop:
            // Stop counts as handled even without a bound service.
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = 1;
            break;

        default:
            break;
        }

        return handled != 0 || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll row, playback state and current index on every pause, for
        // restoreScrollPosition to read back.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Id 2 copies the trackInfo fields into the dialog only while showingTrackInfo is set and
        // the view exists. Each of the artist, album, year, stream and description rows is shown
        // with its heading and divider when its text is non-empty and hidden otherwise.
        if(id == 2) {
        if(showingTrackInfo && trackInfoView != null)
        {
        TextView titleText;
        android.view.View artistHeading;
        android.view.View artistLine;
        TextView artistText;
        android.view.View albumHeading;
        android.view.View albumLine;
        TextView albumText;
        android.view.View yearHeading;
        android.view.View yearLine;
        TextView yearText;
        android.view.View shoutcastHeading;
        android.view.View shoutcastLine;
        TextView shoutcastText;
        android.view.View descriptionHeading;
        android.view.View descriptionLine;
        TextView descriptionText;

        titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.title_text);
        if(titleText != null)
        {
            String title;
            // An empty or null title shows the track_has_no_title string.
            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                title = trackInfoTitle;
            else
                title = getString(com.mivorio.dev625086.app648218.R.string.track_has_no_title);
            titleText.setText(title);
        }
        artistHeading = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.artist_heading);
        artistLine = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.artist_line);
        artistText = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if(artistHeading != null)
                artistHeading.setVisibility(0);
            if(artistLine != null)
                artistLine.setVisibility(0);
            if(artistText != null)
            {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(0);
            }
        } else
        {
            if(artistHeading != null)
                artistHeading.setVisibility(8);
            if(artistLine != null)
                artistLine.setVisibility(8);
            if(artistText != null)
                artistText.setVisibility(8);
        }
        albumHeading = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.album_heading);
        albumLine = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.album_line);
        albumText = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if(albumHeading != null)
                albumHeading.setVisibility(0);
            if(albumLine != null)
                albumLine.setVisibility(0);
            if(albumText != null)
            {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(0);
            }
        } else
        {
            if(albumHeading != null)
                albumHeading.setVisibility(8);
            if(albumLine != null)
                albumLine.setVisibility(8);
            if(albumText != null)
                albumText.setVisibility(8);
        }
        yearHeading = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.year_heading);
        yearLine = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.year_line);
        yearText = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if(yearHeading != null)
                yearHeading.setVisibility(0);
            if(yearLine != null)
                yearLine.setVisibility(0);
            if(yearText != null)
            {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(0);
            }
        } else
        {
            if(yearHeading != null)
                yearHeading.setVisibility(8);
            if(yearLine != null)
                yearLine.setVisibility(8);
            if(yearText != null)
                yearText.setVisibility(8);
        }
        shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.shoutcast_heading);
        shoutcastLine = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.shoutcast_line);
        shoutcastText = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if(shoutcastHeading != null)
                shoutcastHeading.setVisibility(0);
            if(shoutcastLine != null)
                shoutcastLine.setVisibility(0);
            if(shoutcastText != null)
            {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(0);
            }
        } else
        {
            if(shoutcastHeading != null)
                shoutcastHeading.setVisibility(8);
            if(shoutcastLine != null)
                shoutcastLine.setVisibility(8);
            if(shoutcastText != null)
                shoutcastText.setVisibility(8);
        }
        descriptionHeading = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.description_heading);
        descriptionLine = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.description_line);
        descriptionText = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if(descriptionHeading != null)
                descriptionHeading.setVisibility(0);
            if(descriptionLine != null)
                descriptionLine.setVisibility(0);

            if(descriptionText != null)
            {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(0);
                // The scrollTo is posted so it runs after the view has been laid out with the new
                // description.
                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.scrollview);
                if(scroll != null)
                {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run()
                        {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    };
                    scroll.post(runnable);

                }
            }
        } else
        {
            if(descriptionHeading != null)
                descriptionHeading.setVisibility(8);
            if(descriptionLine != null)
                descriptionLine.setVisibility(8);

            if(descriptionText != null)
                descriptionText.setVisibility(8);
        }
        }} else
        if(id == 3)
        {
            // The fetch depends on the source: streams use RemoteTrackInfoTask, assets use
            // AssetMetadataTask, and anything else uses RemoteMetadataTask. Streams report to
            // showTrackInfo; the file tags fill the dialog in Podcast24410TrackInfoResultCallback.
            final AudioItem audioitem = trackInfoItem;
            // The item comes from onContextItemSelected or from the restored bundle.
            if(audioitem != null)
            {
                if(audioitem.sourceType.isStream())
                {
                    // A stream whose URL equals lastBadHtml skips the fetch and shows its title
                    // with empty stream info.
                    if(isNewBadHtml(audioitem.url))
                    {
                        trackInfoItem = audioitem;
                        RemoteTrackInfoTask.Listener streamListener = new Podcast24410StreamInfoListener(this, audioitem);
                        RemoteTrackInfoTask remotetask = new RemoteTrackInfoTask(streamListener);
                        trackInfoTask = remotetask;
                        remotetask.execute(new String[] {
                            audioitem.url
                        });
                        return;
                    }
                    showTrackInfo(audioitem, StreamInfo.empty());
                    return;
                }
                trackInfoItem = audioitem;
                TrackInfoCallback tagCallback = new Podcast24410TrackInfoResultCallback(this, audioitem);
                if(audioitem.isLocalAsset())
                {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(tagCallback);
                    trackInfoTask = assetmetadatatask;
                    try
                    {
                        String uri = audioitem.url;
                        String folder = playlist != null ? playlist.assetDir : null;
                        // Example: assetDir audio and url ep1.mp3 give audio/ep1.mp3; a null or
                        // empty assetDir uses ep1.mp3 alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetPath)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // A missing asset shows the item's own title and description.
                        ioexception.printStackTrace();
                        // The fetch ended before it started, so both fetch fields are cleared
                        // before the fallback is posted.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Podcast24410ShowTrackInfoRunnable(this, audioitem));
                        return;
                    }
                }
                RemoteMetadataTask remotemetadatatask = new RemoteMetadataTask(tagCallback);
                trackInfoTask = remotemetadatatask;
                remotemetadatatask.execute(new String[] {
                    audioitem.url
                });
                return;
            }
            // With no item, the progress dialog is removed and the error toast shown in a posted
            // call, after showDialog has returned.
            if(handler != null)
                handler.post(new Podcast24410ErrorToastRunnable(this));
        }


    }

    /**
     * Shows go-to-current-track under the same test its handler uses: the service holds this
     * playlist and the current index is not -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if(gotoItem != null)
        {
            boolean visible;
            if(playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if(samePlaylist && currentIndex != -1)
                    visible = true;
                else
                    visible = false;
            } else
            {
                visible = false;
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the stored track index. A
        // grant means grantResults[0] is 0, PERMISSION_GRANTED; an empty result does nothing.
        switch(requestCode){
            case 1:
            if(grantResults.length > 0 && grantResults[0] == 0){
                setSoundAs(pendingTrackIndex, 1);
            }
            break;

            case 2:
            if(grantResults.length > 0 && grantResults[0] == 0){
                setSoundAs(pendingTrackIndex, 2);
            }
            break;

            case 3:
            if(grantResults.length > 0 && grantResults[0] == 0){
                setSoundAs(pendingTrackIndex, 4);
            }
            break;

            default:
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            break;
        }

        // The pending pair is cleared after any result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only resource-backed playlists react: EXPANDED status starts a new expansion and SAVED
     * reloads the JSON with a max age of 86400000 ms, 24 hours; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus playliststatus = Podcast24410_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if(playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a retained configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The fetch item is saved only while a fetch is pending, so a missing key restores as
        // null.
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // not written and onCreate's default of 0 applies.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Key names must match those read in onCreate, LastBad7Html included.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds AudioService once and starts and binds AudioCacheService once, or
     * re-selects the cache files if the cache is still bound, then registers whichever of the four
     * receivers are not registered. onStop undoes each step, so each visible period binds and
     * registers once.
     */
    @Override
    public void onStart()
    {
        super.onStart();
            playerType = PodcastPreferences.getDefaultPlayMode(this);
            // AudioService is only bound here, not started; playTrack and the play button start it
            // with PLAY.
            if(!audioBound && !audioBindRequested)
            {
                audioBindRequested = true;
                Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, com.mivorio.dev625086.app648218.AudioService.class);
                audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                bindService(audioIntent, audioConnection, 1);
            }
            if(!cacheBound && !cacheStarted)
            {
                // cacheStarted is set before binding so a repeated onStart cannot issue a second
                // bind while this one is pending.
                cacheStarted = true;
                Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                startService(cacheIntent);
                // The cache service is started as well as bound, unlike the audio service.
                bindService(cacheIntent, cacheConnection, 65);
            } else
            if(cacheBound && audioCacheService != null)
            {
                // Same file selection as cacheConnection, for a binding that is still held.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24410_cache.dat");
            }
            if(audioCacheReceiver == null)
            {
                IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
                cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
                cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
                cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
                cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
                // Each filter adds the DEFAULT category, so broadcasts that carry it still match;
                // intents without categories match either way.
                cacheFilter.addCategory("android.intent.category.DEFAULT");
                audioCacheReceiver = new AudioCacheServiceReceiver();
                if(audioCacheReceiver != null)
                    localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
            if(audioServiceReceiver == null)
            {
                IntentFilter playerFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
                playerFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
                playerFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
                playerFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
                playerFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
                playerFilter.addCategory("android.intent.category.DEFAULT");
                audioServiceReceiver = new AudioServiceReceiver();
                if(audioServiceReceiver != null)
                    localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
            if(setRingtoneReceiver == null)
            {
                IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
                ringtoneFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
                ringtoneFilter.addCategory("android.intent.category.DEFAULT");
                setRingtoneReceiver = new SetRingtoneReceiver();
                if(setRingtoneReceiver != null)
                    localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
            if(playlistManagerReceiver == null)
            {
                IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.ERROR");
                playlistFilter.addCategory("android.intent.category.DEFAULT");
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if(playlistManagerReceiver != null)
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }

    }

    /**
     * Tears down in a fixed order: save the playlist unless the manager is mid-expansion, cancel
     * the sync pass, unbind the player, detach the adapter from the cache, ask the cache to save,
     * unbind it, then unregister receivers and drop cached views. The adapter is detached and the
     * save requested while audioCacheService is still set; after unbinding it is null.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Saving is skipped during an expansion; refreshPlaylist already sends
        // SAVE_AFTER_EXPANDING with its request.
        if(playlistExpandable && !Podcast24410_PlaylistManager.isExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
            adapter.setCacheSource(null);
        // Called whether or not the cache is bound, so audioCacheService can be null here.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if(audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 leaves toolbarColor unchanged.
        if(color != -1)
            toolbarColor = color;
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

    // Inner Class
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * Applies manager results. LOADED and EXPANDED both replace playlist with the manager's
         * current one, force repeat OFF, keep the old shuffle mode, hand it to the service and
         * rebind the list; LOADED also saves it back and EXPANDED also hides the spinner.
         * NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING status hides the spinner,
         * and SAVED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean serviceTakesPlaylist = false;
            String action = intent.getAction();
            if("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service takes the new list only if it
                // holds none or the same playlist as the old one.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceTakesPlaylist = true;
                // Repeat is reset to OFF on every load, whatever setRepeatMode stored.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Podcast24410_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // applyPlaylist carries the service's position over; updatePlaylistView then
                    // redraws and runs any pending auto-play.
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    // Saved straight away, so the JSON carries the repeat and shuffle modes just
                    // set.
                    savePlaylist();
                    if(serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else
            if("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                refreshPlaylist();
            else
            if("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceTakesPlaylist = true;
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Podcast24410_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    if(serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshButton();
            } else
            if(!"com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name the enum
                    // does not have.
                    switch(PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING: 
                        hideRefreshButton();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }



    /**
     * Reacts to cache broadcasts: status changes redraw rows, DELETED shows a toast when the URL
     * belongs to this playlist, LOADED of either cache file reruns the sync and redraws, and ERROR
     * shows its message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(uri);
                }
            } else
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1)
                {
                    Toast.makeText(Podcast24410.this, com.mivorio.dev625086.app648218.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Only the two files this screen uses trigger a resync; loads of other files are
                // ignored.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24410_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else
            if(!"com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0)
                    Toast.makeText(Podcast24410.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Ignores player broadcasts unless the service holds this playlist. STATE_CHANGED redraws
     * rows, POSITION_CHANGED moves the seek bar and time label when a seek bar is known, and ERROR
     * puts its message in the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else
            if(!"com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) && !"com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if(message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player, off the main thread;
     * onPostExecute redraws rows if anything changed. With the raw AsyncTask type doInBackground
     * returns Object, and onPostExecute casts it back to the Boolean built at the end.
     */
    final class CacheSyncTask extends AsyncTask
    {

        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed = false;
            // Read once, so clearing the fields in onStop or onDestroy cannot affect a running pass.
            final AudioCacheService audioCacheService = Podcast24410.this.audioCacheService;
            // playlist, unlike the two services, is read from the field each time it is used.
            final AudioService audioService = Podcast24410.this.audioService;
            if(playlist != null && audioCacheService != null)
            {
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils.isExternalStorageWritable();
                if(audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist is false. Every PLAYING or
                    // STREAMING record in this list then becomes STOPPED below, and no state is
                    // copied from the player.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled before each item, so onStop's cancel ends the
                    // pass at the next item.
                    int itemCount = playlist.size();
                    for(int k = 0; k < itemCount && !isCancelled(); k++)
                    {
                        AudioItem item = playlist.getItem(k);
                        if(item == null)
                            continue;
                        String url = item.url;
                        boolean isCurrentTrack = item.isSameTrack(currentItem);
                        if(audioCacheService.isInCache(url))
                        {
                            CacheItem cacheitem = audioCacheService.getCacheItem(url);
                            // Flagged records lose the flag when storage is unreadable or the file
                            // is gone. Unflagged DOWNLOADED records gain the flag when the file
                            // exists, or drop to NONE; either outcome counts as a change.
                            if(cacheitem.flagged)
                            {
                                if(!(storageReadable && isDownloadedFile(audioCacheService, cacheitem.fileName)))
                                {
                                    audioCacheService.setFileFlag(url, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if(storageReadable && isDownloadedFile(audioCacheService, cacheitem.fileName))
                                    audioCacheService.setFileFlag(url, true);
                                else
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                changed = true;
                            }
                            CacheItem.CacheStatus state = cacheitem.status;
                            // QUEUED records are sent for download again when storage is writable
                            // and the item is downloadable and not a stream; PLAYING or STREAMING
                            // records for anything but the player's current track become STOPPED.
                            if(storageWritable && state == CacheItem.CacheStatus.QUEUED)
                            {
                                if(item.isDownloadable() && !item.sourceType.isStream())
                                    audioCacheService.download(item.url, false);
                            } else
                            if((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrentTrack))
                            {
                                audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current track takes its status from the player: playing and
                        // prepared gives STREAMING, playing and not prepared gives PLAYING, paused
                        // gives PAUSED. In any other state the item is skipped and nothing counts
                        // as changed.
                        if(samePlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheStatus newState;
                            if(audioService.isPlaying())
                            {
                                if(audioService.isPrepared())
                                    newState = CacheItem.CacheStatus.STREAMING;
                                else
                                    newState = CacheItem.CacheStatus.PLAYING;
                            } else
                            {
                                if(!audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheStatus.PAUSED;
                            }
                            audioCacheService.setStatus(url, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a player only the file checks run; PLAYING and STREAMING records are
                    // left as they are.
                    int itemCount = playlist.size();
                    for(int k = 0; k < itemCount && !isCancelled(); k++)
                    {
                        AudioItem item = playlist.getItem(k);
                        if(item != null)
                        {
                            String url = item.url;
                            if(audioCacheService.isInCache(url))
                            {
                                CacheItem cacheitem = audioCacheService.getCacheItem(url);
                                if(cacheitem.flagged)
                                {
                                    if(!(storageReadable && isDownloadedFile(audioCacheService, cacheitem.fileName)))
                                    {
                                        audioCacheService.setFileFlag(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if(storageReadable && isDownloadedFile(audioCacheService, cacheitem.fileName))
                                        audioCacheService.setFileFlag(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {boolean changed = ((Boolean)result).booleanValue();
                // No redraw after cancellation, when nothing changed, or when there is no list.
                if(!isCancelled() && changed && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

}
