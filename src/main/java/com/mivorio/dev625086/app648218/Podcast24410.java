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
 * Lists one podcast playlist, binds AudioService for playback and AudioCacheService for downloads,
 * and keeps both in step with the list. Bindings and receivers are made in onStart and released in
 * onStop.
 */
public class Podcast24410 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance. When false, the download items of the context
     * menu are not added.
     */
    private static boolean downloadOptionsEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    int iconResId;
    String trackInfoAlbum;
    String trackInfoArtist;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayFromStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private String statusText;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource trackInfoHolder;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoShoutcast;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;
    private View trackInfoView;
    private int pendingTrackIndex;
    private int pendingRequestCode;
    private PlayerType playerType;
    private Toast toast;
    private int lastPositionUnused;
    private int lastDurationUnused;
    private boolean audioBound;
    private boolean audioBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    private boolean downloadOptionsEnabledFlag;

    /**
     * Created on the constructing thread, the main thread for an activity. Posts from the metadata
     * callbacks therefore run on the UI thread.
     */
    private final Handler handler;
    private int displayRotation;

    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    // Toggles the current time label on and off
    private BlinkTimer blinkTask;
    // Updates the seek bar and time label once a second while playing
    private Runnable progressUpdater;

    public Podcast24410()
    {
        // -1 marks no icon, no pending permission request and no track. iconResId is filled in
        // during onCreate.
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
                // When the service holds the same playlist, its instance is adopted so this screen
                // and the service share one object and one current index. An empty service gets
                // this screen's playlist. A different, non-empty playlist in the service is left
                // alone.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                audioBound = true;
                if(playlist != null && audioService != null)
                {
                    Playlist s = audioService.getPlaylist();
                    if(s != null && s.size() != 0)
                    {
                        if(playlist.isSamePlaylist(s))
                        {
                            playlist = s;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(isLocalCacheEnabled());
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(s);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isLocalCacheEnabled());
                    }
                    // The cache sync needs the playlist and both services. It is started here and
                    // again when the cache service connects, so whichever connection comes last
                    // finds both.
                    startCacheSync();
                    // A pending auto-play is used once. A track index from the launching intent
                    // wins over starting at the first track, and both are cleared afterwards.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFromStart = false;
                    } else
                    if(autoPlayFromStart)
                    {
                        playTrack(0);
                        autoPlayFromStart = false;
                    }
                }
                // The goto_current_track item depends on the service, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                audioBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheBound = true;
                // The shared cache file is selected before this screen's own cache file is merged
                // into it. The same two calls run in onStart when the binding already exists.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24410_cache.dat");
                // Caching is turned on for the service only while it plays this playlist.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setCacheEnabled(true);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setCacheSource(audioCacheService);
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                // The adapter's cache source is dropped so rows stop reading a service that has
                // gone.
                cacheBound = false;
                trackInfoHolder = null;
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setCacheSource(null);
            }
        };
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
        progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                if(audioService != null && seekBar != null)
                {
                    int i = audioService.getCurrentPosition();
                    // For a position of -1 the label shows 0:00, and ProgressBar clamps the -1 to
                    // its minimum.
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.formatTime(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself every 1000 ms only while playing. Once playback stops, it
                    // must be posted again to resume.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share text. With a title, any non-empty album, artist and date follow in
     * brackets, comma separated, and then the uri. Example: title "Ep 1" and artist "Ann" with no
     * album or date give "Ep 1 (Ann) " followed by the uri. Without a title only a non-empty uri
     * is used. The result is always wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String s1 = audioitem.title;
            if(s1 != null && s1.length() > 0)
            {
                String s2 = audioitem.album;
                String s3 = audioitem.artist;
                String s4 = audioitem.publishedDate;
                boolean flag1 = s2 != null && s2.length() > 0;
                boolean flag2 = s3 != null && s3.length() > 0;
                boolean flag = s4 != null && s4.length() > 0;
                if(flag1 || flag2 || flag)
                {
                    String s5 = s1 + " (";
                    if(flag1)
                    {
                        s5 = s5 + s2;
                        if(flag2)
                            s5 = s5 + ", " + s3;
                        if(flag)
                        {
                            Date date = DateParser.parse(s4);
                            // 524304 is 0x80010, DateUtils.FORMAT_SHOW_DATE | FORMAT_ABBREV_ALL.
                            s5 = s5 + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else
                    if(!flag2)
                    {
                        if(flag)
                        {
                            Date date = DateParser.parse(s4);
                            s5 = s5 + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else
                    {
                        s5 = s5 + s3;
                        if(flag)
                        {
                            Date date = DateParser.parse(s4);
                            s5 = s5 + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    s1 = s5 + ")";
                }
                s = (s1.length() > 0 ? s1 + " " : s1) + audioitem.url;
            } else
            {
                String uri = audioitem.url;
                if(uri != null && uri.length() > 0)
                    s = audioitem.url;
            }
        }
        return getString(com.mivorio.dev625086.app648218.R.string.listening_to, s);
    }

    /**
     * Request code j must differ between calls whose intents differ only in extras, such as track
     * index, playlist id or title. Otherwise PendingIntent.getService returns the existing token
     * with its old extras. The caller passes RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist1, int i, String s, int j)
    {
        return PendingIntent.getService(context, j, buildPlayIntent(context, playlist1, i, s), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the PLAY intent used as the autoplay intent for download and play. It names the
     * playlist and carries a second PendingIntent that reloads Podcast24410_playlist.json through
     * the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist1, int i, String s)
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", i);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if(playlist1 != null)
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist1.id);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24410_PlaylistManager.getPrefsName());
        if(s != null && !s.isEmpty())
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", s);
        Intent loadIntent = Podcast24410_PlaylistManager.createLoadIntent(context, "Podcast24410_playlist.json");
        // This inner PendingIntent gets its own id for the same reason as the outer one.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * Second permission step of the set-as-sound flow. Request codes 1, 2 and 3 map to sound types
     * 1 (ringtone), 2 (notification) and 4 (alarm). The pair is kept in pendingRequestCode and
     * pendingTrackIndex so the rationale dialog and onRequestPermissionsResult can resume. Every
     * path that ends the flow resets both to -1.
     */
    private void requestSaveAccess(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When a rationale is due, the request is made only after the positive button (-1).
            // The negative button (-2), any other button or a cancel drops the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(com.mivorio.dev625086.app648218.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i)
                    {
                        switch(i)
                        {
                        case -2:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case -1:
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
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // The permission is already held, so the flow acts at once. Code 3 maps to type 4,
        // matching getSoundTypeName and onRequestPermissionsResult.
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * l is the max age, in milliseconds, passed to the manager.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.LOAD", null, this, Podcast24410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24410_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist, and stores it under REPEAT_MODE with
     * commit, which writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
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
        if(s != null && s.length() > 0)
        {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty path.
     */
    private static boolean isDownloadedFile(AudioCacheService cache, String s)
    {
        return cache != null && s != null && s.length() > 0 && new File(cache.getFilePath(s)).exists();
    }

    private boolean canWriteSettings()
    {
        boolean flag = true;
        // Before API 23 this permission is granted at install time, so the answer there is always
        // true.
        if(Build.VERSION.SDK_INT >= 23)
        {
            if(!Settings.System.canWrite(this))
                flag = false;
            else
                flag = true;
        }
        return flag;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The result code j is not used;
     * access is re-read with canWriteSettings, and only then does the flow move on to the storage
     * permission with the stored pair.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSaveAccess(pendingRequestCode, pendingTrackIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    /**
     * Called from the metadata callbacks; the dialog work is posted to the main-thread handler.
     * The task and item are cleared first, so a later cancel or state save does not treat the
     * request as pending.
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
                    String s1;
                    // Stream details are built only for non-null info other than the
                    // StreamInfo.empty() object. A non-empty stream title goes under the item
                    // title after a blank line.
                    if(streaminfo != null && streaminfo != StreamInfo.empty())
                    {
                        String s = System.getProperty("line.separator");
                        if(streaminfo.getNowPlaying().length() > 0)
                            trackInfoTitle = audioitem.title + s + s + streaminfo.getNowPlaying();
                        else
                            trackInfoTitle = audioitem.title;
                        String status;
                        if(streaminfo.online != 0)
                            status = getString(com.mivorio.dev625086.app648218.R.string.metadata_status_online);
                        else
                            status = getString(com.mivorio.dev625086.app648218.R.string.metadata_status_offline);
                        s1 = new StringBuilder().append(status).append(s)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_current_listeners,
                                        Integer.valueOf(streaminfo.currentListeners), Integer.valueOf(streaminfo.uniqueListeners))).append(s)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_peak_listeners,
                                        Integer.valueOf(streaminfo.peakListeners))).append(s)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_max_listeners,
                                        Integer.valueOf(streaminfo.maxListeners))).append(s)
                                .append(getString(com.mivorio.dev625086.app648218.R.string.metadata_bitrate,
                                        Integer.valueOf(streaminfo.bitrate))).toString();
                    } else
                    {
                        trackInfoTitle = audioitem.title;
                        s1 = "";
                    }
                    trackInfoShoutcast = s1;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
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
     * 0x104000a and 0x1040000 are android.R.string.ok and cancel. One listener receives both
     * buttons, as -1 and -2. A back-press cancel goes to the cancel listener instead.
     */
    private void showPermissionDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(0x104000a, onclicklistener).setNegativeButton(0x1040000, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Null is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String s)
    {
        boolean flag;
        if(s == null)
        {
            flag = false;
        } else
        {
            if(s.equals(lastBadHtml))
                flag = false;
            else
                flag = true;
        }
        return flag;
    }

    /**
     * Stored so it survives recreation. The view is looked up lazily because the reference is
     * cleared in onStop and playTrack.
     */
    private void setStatusText(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.mivorio.dev625086.app648218.R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
     * the service holds a different playlist, nothing is handed over and that playlist keeps
     * playing. It does nothing with a null argument or no bound service.
     */
    private void applyPlaylist(Playlist playlist1)
    {
        if(audioService != null && playlist1 != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.ensureInitialized();
                if(!current.isSame(playlist))
                {
                    if(!current.isSamePlaylist(playlist1))
                        return;
                    // The old current index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list by
                    // equality, then by uri. Example: the service plays index 2, a reload adds one
                    // episode at the top, so the item is found at index 3 and that becomes
                    // current.
                    int i = current.getCurrentIndex();
                    if(i == -1 || !AudioItem.isSameItem(current.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            i = playlist1.indexOfItem(item);
                            if(i == -1)
                                i = playlist1.indexOf(item.url);
                        } else
                        {
                            i = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if(playlist1.isValidIndex(i))
                        playlist1.setCurrentIndex(i);
                }
                // Copies the service's state so playbackState, which the context menu reads,
                // matches the player.
                playlist1.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist1);
            audioService.playerType = 2;
        }
    }

    /**
     * The current index is set even when the adapter has no such item. Playback starts through
     * startService, and the service is also bound if the binding is not held.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track;
        if(adapter != null)
            track = adapter.getItem(i);
        else
            track = null;
        if(track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", i);
            if(audioCacheService != null)
            {
                int position = audioCacheService.getSavedPosition(track.url);
                if(position >= 0)
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
            }
            startService(intent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;
            if(!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, 1);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for a ringtone (type 1) a device with telephony. Each failure shows a long
     * toast. SetRingtoneService does the work itself.
     */
    private void setSoundAs(int i, int j)
    {
        if(isExternalStorageMounted()){
            if(playlist != null)
            {
                AudioItem obj = null;
                if(playlist.isValidIndex(i))
                    obj = playlist.getItem(i);
                if(obj != null)
                {
                    if(obj.sourceType.isStream())
                        Toast.makeText(this, getString(com.mivorio.dev625086.app648218.R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                    else if(!hasTelephony() && j == 1)
                        Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, com.mivorio.dev625086.app648218.SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", ((android.os.Parcelable) (obj)));
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", j);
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
                getSoundTypeName(j)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only sound types 1, 2 and 4; any other value throws IllegalArgumentException.
     * Callers must therefore map request code 3 to type 4 first.
     */
    private String getSoundTypeName(int i)
    {
        switch(i)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 1: // '\001'
            i = com.mivorio.dev625086.app648218.R.string.ringtone;
            break;

        case 2: // '\002'
            i = com.mivorio.dev625086.app648218.R.string.notification_sound;
            break;

        case 4: // '\004'
            i = com.mivorio.dev625086.app648218.R.string.alarm_sound;
            break;
        }
        return getString(i);
    }

    private static String getEventName(){
        StringBuilder sb = new StringBuilder("Podcast");
        String str = sb.toString();
        String str2 = str.toLowerCase();
        String str3 = (new StringBuilder(str2)).append("_event").toString();
        return str3;
    }

    /**
     * Saves an empty manual playlist under the shared name, then asks the manager to expand it
     * from the four resource arrays and save the result to Podcast24410_playlist.json. Progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist()
    {
        Intent intent2 = new Intent("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24410_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24410/podcast_playlist_20";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24410_Episode";
        Podcast24410_PlaylistManager.setCurrentPlaylist(builder.build());
        intent2.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files);
        intent2.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_titles);
        intent2.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_descriptions);
        intent2.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types);
        intent2.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24410_playlist.json");
        intent2.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent2);
        showRefreshButton();
    }

    /**
     * The adapter is created once; later calls swap in the current playlist and cache source. A
     * pending auto-play starts only when the service is stopped, or paused on a different
     * playlist. A pending track index is dropped even when it did not start.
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
            PlaylistAdapter obj = (PlaylistAdapter)recyclerView.getAdapter();
            if(obj != null)
            {
                obj.setPlaylist(playlist);
                if(audioCacheService != null)
                    obj.setCacheSource(audioCacheService);
            }
        }
        restoreScrollPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayFromStart)
                    return;
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(0);
            }
            autoPlayFromStart = false;
        }
    }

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

    /**
     * Reads back the row stored by saveScrollPosition, defaulting to the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    private void setCurrentTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.mivorio.dev625086.app648218.R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Saves the first fully visible row under listIndex. A result of -1, when no row is fully
     * visible, is stored as 0. playerState and currentTrack are written alongside it.
     */
    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            int j = i;
            if(i == -1)
                j = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", j);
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

    private boolean isPlayingThisPlaylist()
    {
        boolean flag;
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            flag = true;
        else
            flag = false;
        return flag;
    }

    private boolean canWriteSettingsPlaceholderUnused()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // PHONE_TYPE_NONE is 0. A device with no TelephonyManager counts as having telephony.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, progressWhenReady asks onCreateOptionsMenu to apply this
     * later. onSaveInstanceState keeps that request across recreation.
     */
    private void showRefreshButton()
    {
        boolean flag;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else
        {
            flag = true;
        }
        progressWhenReady = flag;
    }

    private void hideRefreshButton()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.SAVE", null, this, com.mivorio.dev625086.app648218.Podcast24410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24410_playlist.json");
        Podcast24410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call starts a new task; only the latest one is kept for onStop to cancel.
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
     * False without a bound cache service. Download is offered unless the item is queued,
     * downloading, downloaded or playing.
     */
    private boolean isDownloadQueueable(String s)
    {
        CacheItem.CacheStatus state;
        return audioCacheService != null && (state = audioCacheService.getStatus(s)) != CacheItem.CacheStatus.QUEUED
                && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
                && state != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isDownloadInProgress(String s)
    {
        return audioCacheService != null && audioCacheService.getStatus(s) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Same rule as isDownloadQueueable, except that streaming replaces queued.
     */
    private boolean isPlayQueueable(String s)
    {
        CacheItem.CacheStatus state;
        return audioCacheService != null && (state = audioCacheService.getStatus(s)) != CacheItem.CacheStatus.STREAMING
                && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
                && state != CacheItem.CacheStatus.PLAYING;
    }

    // onClick on audio item
    @Override
    public final void onEpisodeClick(int i)
    {
        // Negative indices are ignored.
        if(i < 0)
        {
            return;
        }

        Intent intent = new Intent(Podcast24410.this, Podcast24410_Episode.class);
        // 0x4000000 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
        intent.addFlags(0x4000000);
        intent.putExtra("TRACK_INDEX", i);
        // The playlist is handed to the manager before launch, as goto_current_track also does.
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
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem obj = playlist.getItem(i);
            if(obj != null)
                contextmenu.setHeaderTitle(obj.title);
            else
                contextmenu.setHeaderTitle(com.mivorio.dev625086.app648218.R.string.audio_context_menu_title);
            if(audioCacheService != null)
            {
                AudioService.PlaybackState cachestate;
                boolean flag;
                // Remote files not yet in the cache get the download and stream choices. Local
                // files, cached files and items without a file get play, pause, stop and delete
                // instead.
                if(obj != null && obj.isDownloadable() && !obj.isLocalFile() && !audioCacheService.hasCachedFile(obj.url))
                {
                    if(downloadOptionsEnabled)
                    {
                        flag = isDownloadQueueable(obj.url);
                        if(flag)
                        {
                            // Download and play is left out while the item is already streaming;
                            // plain download stays.
                            if(audioCacheService.getStatus(obj.url) != CacheItem.CacheStatus.STREAMING)
                                contextmenu.add(11, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_download_and_play);
                            contextmenu.add(12, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_download);
                        }
                    }
                    if(isDownloadInProgress(obj.url))
                        contextmenu.add(13, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_cancel_download);
                    flag = isPlayQueueable(obj.url);
                    if(flag)
                        contextmenu.add(14, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_stream);
                    // The player actions below apply only when the service holds this playlist and
                    // the index is playable. That also guarantees audioService is non-null
                    // wherever flag is true.
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(i))
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    if(flag && audioService.isPlaying())
                        contextmenu.add(16, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_pause);
                    if(flag && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextmenu.add(17, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getCurrentPosition() > 0)
                            contextmenu.add(18, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getSavedPosition(obj.url) > 0)
                        contextmenu.add(18, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                } else
                {
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(i))
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    // This branch reads playbackState from the playlist, not from the service as
                    // the branch above does.
                    cachestate = playlist.playbackState;
                    if(!flag || cachestate != AudioService.PlaybackState.Playing)
                        contextmenu.add(15, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_play);
                    if(flag)
                    {
                        if(cachestate == AudioService.PlaybackState.Playing || cachestate == AudioService.PlaybackState.Preparing)
                            contextmenu.add(16, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_pause);
                        if(cachestate != AudioService.PlaybackState.Stopped)
                            contextmenu.add(17, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getCurrentPosition() > 0)
                            contextmenu.add(18, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getSavedPosition(obj.url) > 0)
                        contextmenu.add(18, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_rewind);
                    if(obj != null && audioCacheService.hasCachedFile(obj.url))
                        contextmenu.add(19, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_delete);
                }
            }
            if(ringtoneEnabled)
                contextmenu.add(1, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_notification);
            if(alarmEnabled)
                contextmenu.add(3, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_alarm);
            if(shareEnabled)
                contextmenu.add(4, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_share);
            contextmenu.add(6, i, 0, com.mivorio.dev625086.app648218.R.string.audio_context_menu_track_info);
        }
    }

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
        // Play sends the current index, or 0 with no playlist. Prev and next go to the service
        // only while it plays this playlist. Otherwise they only move the list's current index and
        // redraw.
        if(v != null){
            int i = v.getId();
            if(i == R.id.play){
                if(audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24410");
                }
            }else if(i == R.id.pause){
                if(audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }else if(i == R.id.stop){
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }else if(i == R.id.prev){
                if(isPlayingThisPlaylist()){
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null){
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(i == R.id.next){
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
            }else if(i == com.mivorio.dev625086.app648218.R.id.indicator_shuffle){
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                String s;
                if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL){
                    shufflemode = Playlist.ShuffleMode.SHUFFLE;
                    s = getString(com.mivorio.dev625086.app648218.R.string.audio_shuffle_is_on);
                }else{
                    shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                    s = getString(com.mivorio.dev625086.app648218.R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if(playlist != null)
                    playlist.shuffleMode = shufflemode;
                if(toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(s);
                toast.show();
            }else if(i == com.mivorio.dev625086.app648218.R.id.indicator_repeat){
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

    /**
     * The group id selects the action and the item id is the playlist index; an item id of -1 goes
     * to the superclass. Groups 1 to 3 set the item as ringtone, notification or alarm sound after
     * two permission steps: WRITE_SETTINGS on API 23 and up, then external storage write.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId()){
            case 1: //set as ringtone
                if(ringtoneEnabled){
                    if(canWriteSettings()){
                        requestSaveAccess(1, i);
                    }else{
                        requestWriteSettingsPermission(1, i);
                    }
                }
                break;
            case 2: //set as notification
                if(notificationEnabled){
                    if(canWriteSettings()){
                        requestSaveAccess(2, i);
                    }else{
                        requestWriteSettingsPermission(2, i);
                    }
                }
                break;

            case 3: //set as alarm sound
                if(alarmEnabled){
                    if(canWriteSettings()){
                        requestSaveAccess(3, i);
                    }else{
                        requestWriteSettingsPermission(3, i);
                    }
                }
                break;

            case 4: //share
                if(shareEnabled){
                    Intent intent1 = null;
                    if(playlist != null){
                        AudioItem audioitem = playlist.getItem(i);
                        if(audioitem != null){
                            String s = describeTrack(audioitem);
                            if(s.length() == 0)
                                s = getString(com.mivorio.dev625086.app648218.R.string.listening_to, new Object[] {
                                    AppUtils.getAppName(this, iconResId)
                                });
                            intent1 = new Intent("android.intent.action.SEND");
                            intent1.setType("text/plain");
                            intent1.putExtra("android.intent.extra.TEXT", s);
                        }else{
                            Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent1 != null)
                        startActivity(intent1);
                }
                break;

            case 11: //download and play
                if(playlist != null)
                {
                    AudioItem audioitem1 = playlist.getItem(i);
                    if(audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.sourceType.isStream())
                    {
                        // A fresh request code per call keeps this PendingIntent distinct.
                        // PendingIntents that differ only in extras would otherwise match one
                        // another and share one set of extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingintent = buildPlayPendingIntent(this, playlist, i, audioitem1.title, requestCode);
                        if(pendingintent != null)
                        {
                            if(audioCacheService != null)
                            {
                                // With the cache service bound the download is queued directly.
                                // Otherwise the DOWNLOAD action starts the service with the same
                                // uri and autoplay intent.
                                audioCacheService.downloadFile(audioitem1.url, false, true, pendingintent);
                            } else
                            {
                                Intent intent2 = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioitem1.url);
                                intent2.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent2);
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
                    AudioItem audioitem2 = playlist.getItem(i);
                    if(audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.sourceType.isStream())
                    {
                        if(audioCacheService == null)
                        {
                            Intent intent4 = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                            intent4.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioitem2.url);
                            intent4.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(intent4);
                        } else
                        {
                            audioCacheService.download(audioitem2.url, false);
                        }
                    }
                }
                break;

            case 13: //cancel download
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if(audioitem3 != null)
                        audioCacheService.cancelDownload(audioitem3.url);
                }
                break;

            case 14: //stream
            case 15: //play
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24410");
                break;

            case 16: //pause
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(i))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: //stop
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(i))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: //rewind
                if(audioService != null && playlist != null)
                {
                    boolean flag1 = false;
                    // When this playlist is playing, the player seeks to 0 and the saved position
                    // is reset; otherwise only the saved position is reset. The list is redrawn
                    // only if one of these ran.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(i))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(i), 0);
                        flag1 = true;
                    } else
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(i), 0);
                        flag1 = true;
                    }
                    if(flag1)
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
                    AudioItem audioitem5 = playlist.getItem(i);
                    if(audioitem5 != null)
                    {
                        if(audioCacheService == null)
                        {
                            Intent intent5 = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                            intent5.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioitem5.url);
                            startService(intent5);
                        } else
                        {
                            audioCacheService.deleteCachedFile(audioitem5.url);
                        }
                    }
                }
                break;

            case 6: //description
                if(playlist != null)
                {
                    AudioItem audioitem6 = playlist.getItem(i);
                    if(audioitem6 != null)
                    {
                        trackInfoItem = audioitem6;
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
     * First permission step. On API 23 and up, WRITE_SETTINGS can only be granted from the system
     * settings screen. The pending pair is stored before the dialog so onActivityResult can
     * continue with requestSaveAccess.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String s = getString(com.mivorio.dev625086.app648218.R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialoginterface, int i)
        {
            switch(i)
            {
            case -2: 
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;

            case -1: 
               // The package uri must match the application id for the settings screen to address
               // this app.
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
               // Request code 50 is what onActivityResult checks for.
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
                    showPermissionDialog(s, onclicklistener, oncancellistener);
                    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev625086.app648218.R.string.Podcast24410_activity_title);
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev625086.app648218.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(iconResId == -1)
            iconResId = AppUtils.getAppThemeId(this);

        boolean playingtrackinfo = false;
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            playingtrackinfo = trackInfoItem != null;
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
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFromStart = false;
        // Without a loaded playlist, an expandable one is loaded in the background and arrives by
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A fixed one is built here from the
        // resource arrays and shown at once.
        if(!Podcast24410_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasResources(this, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                long l;
                // The max age is 0 while the track info dialog is open or being fetched. Otherwise
                // it is 0x5265c00 = 86,400,000 ms, which is 24 hours.
                if(showingTrackInfo || playingtrackinfo)
                {
                    l = 0L;
                } else
                {
                    l = 0x5265c00L;
                }
                loadPlaylist(l);
            } else
            {
                // The same playlist name is used in refreshPlaylist; keep the two in step.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24410/podcast_playlist_20";
                Playlist.PlaylistBuilder builder2 = builder.withResources(this, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_titles, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_descriptions, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types);
                builder2.source = Playlist.PlaylistSource.MANUAL;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.itemClass = "com.mivorio.dev625086.app648218.Podcast24410_Episode";
                playlist = builder2.build();
                updatePlaylistView();
            }
        } else
        {
            // On a fresh start the flags are recomputed; after recreation the saved values stand.
            if(bundle == null)
            {
                refreshNeeded = Playlist.hasResources(this, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_types, com.mivorio.dev625086.app648218.R.array.Podcast24410_track_files);
                playlistExpandable = refreshNeeded;
            }
            if(Podcast24410_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev625086.app648218.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Managed dialogs: id 2 shows track info, and id 3 is the indeterminate progress while that
     * info is fetched. onPrepareDialog fills dialog 2, and starts the fetch for dialog 3, each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog obj;
        switch(id){
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev625086.app648218.R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(com.mivorio.dev625086.app648218.R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(0x104000a, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i1)
            {
                // Clearing the flag on OK and on cancel stops onPrepareDialog and
                // onSaveInstanceState from treating the dialog as open.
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
            obj = builder.create();
            
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            obj = progressdialog;
            progressdialog.setMessage(getString(com.mivorio.dev625086.app648218.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog cancels the fetch and forgets the item.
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
            obj = super.onCreateDialog(id);
            break;
        }
        return obj;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.mivorio.dev625086.app648218.R.menu.podcast_list_options_menu, menu);
        if(shareVisible)
        {
            MenuItem menuitem = menu.findItem(com.mivorio.dev625086.app648218.R.id.share);
            if(menuitem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(com.mivorio.dev625086.app648218.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.mivorio.dev625086.app648218.R.id.share);
        }
        // Refresh is offered only for expandable playlists. A progress request made before the
        // menu existed is applied now.
        if(refreshNeeded)
        {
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
        int i = menuitem.getItemId();
        // j marks the item as handled. Unhandled ids, and the shuffle and repeat items when they
        // do nothing, fall through to the superclass.
        int j = 0;
        switch(i){
        case R.id.preferences:
            startActivity(new Intent(this, com.mivorio.dev625086.app648218.PodcastPreferences.class));
            j = 1;
            break;

        case R.id.refresh:
            saveScrollPosition();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast24410");
            j = 1;
            break;

        case R.id.goto_current_track:
            if(playlist != null && audioService != null)
            {
                boolean flag5 = playlist.isSamePlaylist(audioService.getPlaylist());
                int k = playlist.getCurrentIndex();
                // Opens the episode only when the service plays this playlist and has a current
                // track; otherwise a toast is shown. onPrepareOptionsMenu uses the same test to
                // show the item.
                if(flag5 && k != -1)
                {
                    Intent intent = new Intent(this, Podcast24410_Episode.class);
                    intent.addFlags(0x4000000);
                    intent.putExtra("TRACK_INDEX", k);
                    Podcast24410_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    j = 1;
                    break;
                }
            }
            Toast.makeText(this, com.mivorio.dev625086.app648218.R.string.no_current_track, Toast.LENGTH_LONG).show();
            j = 1;
            break;

        // The share text prefers the service's now-playing text plus the current uri, and
        // otherwise the playlist's current track. With neither, the app label is shared.
        case R.id.share:
            String s = "";
            if(audioService != null && audioService.isActive())
            {
                String s1 = audioService.getNowPlayingText();
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(com.mivorio.dev625086.app648218.R.string.no_track)))
                    s = getString(com.mivorio.dev625086.app648218.R.string.listening_to, new Object[] {
                        s1
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null)
                {
                    if(s.length() > 0)
                        s = (new StringBuilder()).append(s).append(" ").toString();
                    s = (new StringBuilder()).append(s).append(audioitem.url).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                s = describeTrack(playlist.getCurrentItem());
            if(s.length() == 0)
                s = getString(com.mivorio.dev625086.app648218.R.string.listening_to, new Object[] {
                    AppUtils.getAppName(this, iconResId)
                });
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s);
            startActivity(intent);
            j = 1;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                j = 1;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                j = 1;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                j = 1;
            }
            break;

        case R.id.shuffle_mode_off:
            if(playlist != null)
            {
                playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                j = 1;
            }
            break;

        case R.id.shuffle_mode_on:
            if(playlist != null)
            {
                playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                j = 1;
            }
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            j = 1;
            break;

        default:
            break;
        }

        return j != 0 || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
        if(showingTrackInfo && trackInfoView != null)
        {
        TextView textview;
        android.view.View textview1;
        android.view.View view;
        TextView textview2;
        android.view.View view1;
        android.view.View view2;
        TextView textview3;
        android.view.View textview4;
        android.view.View view3;
        TextView textview5;
        android.view.View view4;
        android.view.View view5;
        TextView textview6;
        android.view.View view6;
        android.view.View textview7;
        TextView textview8;

        textview = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.title_text);
        if(textview != null)
        {
            String s;
            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                s = trackInfoTitle;
            else
                s = getString(com.mivorio.dev625086.app648218.R.string.track_has_no_title);
            textview.setText(s);
        }
        textview1 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.artist_heading);
        view = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.artist_line);
        textview2 = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.artist_text);
        // An empty or null field hides heading, divider and text with GONE (8), so no blank rows
        // remain. For streams, artist, album and year are always blank.
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if(textview1 != null)
                textview1.setVisibility(0);
            if(view != null)
                view.setVisibility(0);
            if(textview2 != null)
            {
                textview2.setText(trackInfoArtist);
                textview2.setVisibility(0);
            }
        } else
        {
            if(textview1 != null)
                textview1.setVisibility(8);
            if(view != null)
                view.setVisibility(8);
            if(textview2 != null)
                textview2.setVisibility(8);
        }
        view1 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.album_heading);
        view2 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.album_line);
        textview3 = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if(view1 != null)
                view1.setVisibility(0);
            if(view2 != null)
                view2.setVisibility(0);
            if(textview3 != null)
            {
                textview3.setText(trackInfoAlbum);
                textview3.setVisibility(0);
            }
        } else
        {
            if(view1 != null)
                view1.setVisibility(8);
            if(view2 != null)
                view2.setVisibility(8);
            if(textview3 != null)
                textview3.setVisibility(8);
        }
        textview4 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.year_heading);
        view3 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.year_line);
        textview5 = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if(textview4 != null)
                textview4.setVisibility(0);
            if(view3 != null)
                view3.setVisibility(0);
            if(textview5 != null)
            {
                textview5.setText(trackInfoYear);
                textview5.setVisibility(0);
            }
        } else
        {
            if(textview4 != null)
                textview4.setVisibility(8);
            if(view3 != null)
                view3.setVisibility(8);
            if(textview5 != null)
                textview5.setVisibility(8);
        }
        view4 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.shoutcast_heading);
        view5 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.shoutcast_line);
        textview6 = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if(view4 != null)
                view4.setVisibility(0);
            if(view5 != null)
                view5.setVisibility(0);
            if(textview6 != null)
            {
                textview6.setText(trackInfoShoutcast);
                textview6.setVisibility(0);
            }
        } else
        {
            if(view4 != null)
                view4.setVisibility(8);
            if(view5 != null)
                view5.setVisibility(8);
            if(textview6 != null)
                textview6.setVisibility(8);
        }
        view6 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.description_heading);
        textview7 = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.description_line);
        textview8 = (TextView)trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if(view6 != null)
                view6.setVisibility(0);
            if(textview7 != null)
                textview7.setVisibility(0);

            if(textview8 != null)
            {
                textview8.setText(trackInfoDescription);
                textview8.setVisibility(0);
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
                    // Posted because ScrollView clamps scrollTo to its content, which has no size
                    // until the text is laid out.
                    scroll.post(runnable);

                }
            }
        } else
        {
            if(view6 != null)
                view6.setVisibility(8);
            if(textview7 != null)
                textview7.setVisibility(8);

            if(textview8 != null)
                textview8.setVisibility(8);
        }
        }} else
        if(id == 3)
        {
            // The fetch depends on the source: streams use RemoteTrackInfoTask, assets use
            // AssetMetadataTask, and anything else uses RemoteMetadataTask. Streams report to
            // showTrackInfo; the file tags fill the dialog in Podcast24410TrackInfoResultCallback.
            final AudioItem audioitem = trackInfoItem;
            if(audioitem != null)
            {
                if(audioitem.sourceType.isStream())
                {
                    // A stream uri equal to lastBadHtml is not fetched again; the dialog shows
                    // with empty stream info.
                    if(isNewBadHtml(audioitem.url))
                    {
                        trackInfoItem = audioitem;
                        RemoteTrackInfoTask.Listener metadatahandler = new Podcast24410StreamInfoListener(this, audioitem);
                        RemoteTrackInfoTask remotetask = new RemoteTrackInfoTask(metadatahandler);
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
                TrackInfoCallback metadatahandler1 = new Podcast24410TrackInfoResultCallback(this, audioitem);
                if(audioitem.isLocalAsset())
                {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(metadatahandler1);
                    trackInfoTask = assetmetadatatask;
                    try
                    {
                        String s = audioitem.url;
                        String folder = playlist != null ? playlist.assetDir : null;
                        // The asset path is prefixed with the playlist's audio folder unless that
                        // folder is null or empty. Example: folder "audio" and uri "ep1.mp3" open
                        // "audio/ep1.mp3".
                        String s1 = folder != null && !"".equals(folder) ? folder + "/" + s : s;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s1)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // A missing asset shows the item's own title and description.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Podcast24410ShowTrackInfoRunnable(this, audioitem));
                        return;
                    }
                }
                RemoteMetadataTask remotemetadatatask = new RemoteMetadataTask(metadatahandler1);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.goto_current_track);
        if(menuitem != null)
        {
            boolean flag;
            if(playlist != null && audioService != null)
            {
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                if(flag1 && i != -1)
                    flag = true;
                else
                    flag = false;
            } else
            {
                flag = false;
            }
            menuitem.setVisible(flag);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSaveAccess. An empty result array, as when the request is
     * interrupted, counts as a denial. The track index comes from the pending field, not from the
     * callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] stringArray, int[] intArray){

        switch(requestCode){
            case 1:
            if(intArray.length > 0 && intArray[0] == 0){
                setSoundAs(pendingTrackIndex, 1);
            }
            break;

            case 2:
            if(intArray.length > 0 && intArray[0] == 0){
                setSoundAs(pendingTrackIndex, 2);
            }
            break;

            case 3:
            if(intArray.length > 0 && intArray[0] == 0){
                setSoundAs(pendingTrackIndex, 4);
            }
            break;

            default:
            super.onRequestPermissionsResult(requestCode,stringArray,intArray);
            break;
        }

        // Cleared for every request code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies to expandable playlists only. An EXPANDED status triggers a new refresh; a SAVED one
     * reloads the file with a 24-hour max age (86,400,000 ms).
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is showing; otherwise the last
        // stored value is saved. Keys mirror the ones read in onCreate.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.mivorio.dev625086.app648218.R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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

    @Override
    public void onStart()
    {
        super.onStart();
            playerType = PodcastPreferences.getDefaultPlayMode(this);
            // The requested flag stops a second bind while the first connection is still pending;
            // onStop clears it. Flag 1 is BIND_AUTO_CREATE.
            if(!audioBound && !audioBindRequested)
            {
                audioBindRequested = true;
                Intent obj = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, com.mivorio.dev625086.app648218.AudioService.class);
                obj.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                bindService(obj, audioConnection, 1);
            }
            if(!cacheBound && !cacheStarted)
            {
                cacheStarted = true;
                Intent obj = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), com.mivorio.dev625086.app648218.AudioCacheService.class);
                startService(obj);
                // startService keeps the cache service running after unbind. 65 is
                // BIND_AUTO_CREATE | BIND_IMPORTANT.
                bindService(obj, cacheConnection, 65);
            } else
            if(cacheBound && audioCacheService != null)
            {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24410_cache.dat");
            }
            // Each receiver is registered once per start. onStop unregisters it and nulls the
            // field so the next start registers it again.
            if(audioCacheReceiver == null)
            {
                IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
                intentfilter1.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
                intentfilter1.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentfilter1.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
                intentfilter1.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
                intentfilter1.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
                intentfilter1.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
                intentfilter1.addCategory("android.intent.category.DEFAULT");
                audioCacheReceiver = new AudioCacheServiceReceiver();
                if(audioCacheReceiver != null)
                    localBroadcastManager.registerReceiver(audioCacheReceiver, intentfilter1);
            }
            if(audioServiceReceiver == null)
            {
                IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
                intentfilter2.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentfilter2.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
                intentfilter2.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
                intentfilter2.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
                intentfilter2.addCategory("android.intent.category.DEFAULT");
                audioServiceReceiver = new AudioServiceReceiver();
                if(audioServiceReceiver != null)
                    localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter2);
            }
            if(setRingtoneReceiver == null)
            {
                IntentFilter intentfilter3 = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
                intentfilter3.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
                intentfilter3.addCategory("android.intent.category.DEFAULT");
                setRingtoneReceiver = new SetRingtoneReceiver();
                if(setRingtoneReceiver != null)
                    localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter3);
            }
            if(playlistManagerReceiver == null)
            {
                IntentFilter intentfilter4 = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentfilter4.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentfilter4.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentfilter4.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentfilter4.addAction("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.ERROR");
                intentfilter4.addCategory("android.intent.category.DEFAULT");
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if(playlistManagerReceiver != null)
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter4);
            }

    }

    /**
     * Order matters here. The sync task is cancelled and the adapter detached before the cache
     * service reference is cleared, and requestSaveCache receives the service while it is still
     * set.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // An expansion in progress saves its own result (SAVE_AFTER_EXPANDING), so saving here is
        // skipped.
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
        PlaylistAdapter recycler = (PlaylistAdapter)recyclerView.getAdapter();
        if(recycler != null)
            recycler.setCacheSource(null);
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Resetting cacheStarted and the bind flags lets the next onStart start and bind again.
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
        // Dropped so the next lookup finds the views of the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // -1 means no colour, and the previous one is kept.
        if(i != -1)
            toolbarColor = i;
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
            String s = intent.getAction();
            if(!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    /**
     * Handles replies from Podcast24410_PlaylistManager. LOADED and EXPANDED both install the
     * manager's current playlist with repeat forced to OFF, merge it with the service and redraw.
     * LOADED also saves the list, while EXPANDED hides the refresh progress instead. NOT_LOADED
     * starts a full refresh from the resource arrays. ERROR hides the progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean flag = false;
            String s = intent.getAction();
            if("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                // Decided before the field is replaced, since it compares the service's playlist
                // with the old one. It is also true when the service holds no playlist.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    flag = true;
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
                    savePlaylist();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else
            if("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
                refreshPlaylist();
            else
            if("com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    flag = true;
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
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshButton();
            } else
            if(!"com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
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
     * Redraws on status changes, and reruns the sync when either of the two cache files this
     * screen uses has loaded. A deletion toast appears only for uris in this playlist. Errors with
     * a non-empty message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(s))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(s) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
            {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(uri);
                }
            } else
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(s))
            {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1)
                {
                    Toast.makeText(Podcast24410.this, com.mivorio.dev625086.app648218.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else
            if("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(s))
            {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24410_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else
            if(!"com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(s)
                    && "com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(s))
            {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0)
                    Toast.makeText(Podcast24410.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Every broadcast, errors included, is ignored while the service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(s))
            {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(s))
            {
                if(seekBar != null)
                {
                    int i = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.formatTime(i));
                }
            } else
            if(!"com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s) && !"com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(s) && "com.mivorio.dev625086.app648218.broadcast.ERROR".equals(s))
            {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if(message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Reconciles the cache service's record of every playlist item with the files on disk and with
     * what the audio service is playing. It runs off the main thread and reads playlist,
     * audioService and audioCacheService from there. onStop cancels it before those references are
     * cleared. The Boolean result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {

        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            // Set whenever a status or file flag is rewritten, so the list is redrawn only when
            // something shown may have changed.
            boolean changed = false;
            // Read once, so clearing the fields in onStop or onDestroy cannot affect a running pass.
            final AudioCacheService audioCacheService = Podcast24410.this.audioCacheService;
            final AudioService audioService = Podcast24410.this.audioService;
            if(playlist != null && audioCacheService != null)
            {
                // Read once per run. Unreadable storage is treated as if every downloaded file
                // were gone, and unwritable storage stops queued downloads from being restarted.
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils.isExternalStorageWritable();
                if(audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist is false. Every PLAYING or
                    // STREAMING record in this list then becomes STOPPED below, and no state is
                    // copied from the player.
                    AudioItem audioitem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int j = playlist.size();
                    // isCancelled is checked before every item, so onStop can end a long pass
                    // between items.
                    for(int k = 0; k < j && !isCancelled(); k++)
                    {
                        AudioItem audioitem2 = playlist.getItem(k);
                        if(audioitem2 == null)
                            continue;
                        String s = audioitem2.url;
                        boolean isCurrentTrack = audioitem2.isSameTrack(audioitem);
                        if(audioCacheService.isInCache(s))
                        {
                            CacheItem cacheitem = audioCacheService.getCacheItem(s);
                            // A record marked downloaded whose file is missing, or whose storage
                            // cannot be read, loses its file flag; its status is left as it is.
                            if(cacheitem.flagged)
                            {
                                if(!(storageReadable && isDownloadedFile(audioCacheService, cacheitem.fileName)))
                                {
                                    audioCacheService.setFileFlag(s, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // A DOWNLOADED status without the file flag is repaired either
                                // way: the flag is set if the file is there, otherwise the status
                                // drops to NONE.
                                if(storageReadable && isDownloadedFile(audioCacheService, cacheitem.fileName))
                                    audioCacheService.setFileFlag(s, true);
                                else
                                    audioCacheService.setStatus(s, CacheItem.CacheStatus.NONE);
                                changed = true;
                            }
                            CacheItem.CacheStatus state = cacheitem.status;
                            // A QUEUED item is handed back to download only when storage is
                            // writable and the item is a file rather than a live stream.
                            if(storageWritable && state == CacheItem.CacheStatus.QUEUED)
                            {
                                if(audioitem2.isDownloadable() && !audioitem2.sourceType.isStream())
                                    audioCacheService.download(audioitem2.url, false);
                            } else
                            if((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrentTrack))
                            {
                                // Only the item the service is currently on may stay PLAYING or
                                // STREAMING; every other one is marked STOPPED.
                                audioCacheService.setStatus(s, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item takes its state from the player: STREAMING
                        // when playing and prepared, PLAYING when playing but not prepared, PAUSED
                        // when paused.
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
                                // A stopped player leaves the current item's record untouched.
                                if(!audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheStatus.PAUSED;
                            }
                            audioCacheService.setStatus(s, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a bound audio service only the file records are repaired; playing
                    // states are left alone.
                    int j = playlist.size();
                    for(int k = 0; k < j && !isCancelled(); k++)
                    {
                        AudioItem audioitem1 = playlist.getItem(k);
                        if(audioitem1 != null)
                        {
                            String s2 = audioitem1.url;
                            if(audioCacheService.isInCache(s2))
                            {
                                CacheItem cacheitem1 = audioCacheService.getCacheItem(s2);
                                if(cacheitem1.flagged)
                                {
                                    if(!(storageReadable && isDownloadedFile(audioCacheService, cacheitem1.fileName)))
                                    {
                                        audioCacheService.setFileFlag(s2, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem1.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if(storageReadable && isDownloadedFile(audioCacheService, cacheitem1.fileName))
                                        audioCacheService.setFileFlag(s2, true);
                                    else
                                        audioCacheService.setStatus(s2, CacheItem.CacheStatus.NONE);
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
        protected final void onPostExecute(Object obj)
        {boolean flag = ((Boolean)obj).booleanValue();
                // A cancelled run, or one that changed nothing, leaves the list as it is.
                if(!isCancelled() && flag && recyclerView != null)
                {
                    obj = recyclerView.getAdapter();
                    if(obj != null)
                        ((RecyclerView.Adapter) (obj)).notifyDataSetChanged();
                }
        }
    }

}
