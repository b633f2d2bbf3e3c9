/*
 * Shows one podcast's episode list and lets the user play, download, rewind, share or set episodes
 * as phone sounds, by sending commands to AudioService and AudioCacheService. The Playlist is
 * either built at once from resource arrays or, when Playlist.hasResources says so, loaded or
 * expanded by Podcast24413_PlaylistManager, which hands the result back through its static
 * current-playlist slot and a local broadcast. Once bound, the activity and AudioService may hold
 * the very same Playlist object, so shuffle, repeat and current-index changes made here reach
 * playback directly. onStart binds both services and registers four local receivers, and onStop
 * saves state, unbinds them and unregisters the receivers. While bound, CacheSyncTask reconciles
 * each row's cache status with the files on disk and with what the service is playing.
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

public class Podcast24413 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares it; when false the context menu leaves out
     * the download-and-play and download entries, while cancel and stream still follow the cache
     * status.
     */
    private static boolean showDownloadOptions = true;

    /**
     * -1 means not yet set; onCreate fills it once from AppUtils.getAppThemeId, and the value is
     * later passed to AppUtils.getAppName when share text needs a fallback.
     */
    int accentColor = -1;

    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) waits on a permission
     * step while the settings screen or permission dialog is up; -1 means nothing is pending, and
     * each handler resets it after use.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode; the two are always set and cleared together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Row to start automatically, read from the "AutoPlayTrack" extra; -1 means none. It is
     * consumed by whichever of onServiceConnected or updateAdapter first sees both a playlist and
     * a bound service, and reset to -1 so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Request to start playback at row 0 once the service and playlist are both ready; an explicit
     * autoPlayTrackIndex takes precedence, and both paths clear this flag.
     */
    private boolean startPlaybackPending;

    /**
     * One helper shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused for the shuffle and repeat notices, so quick repeated presses replace the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text put into the track title view; it is saved in onSaveInstanceState and shown again
     * in onCreate after recreation.
     */
    private String statusText;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; OK or cancel clears it.
     * After recreation it also makes onCreate load the playlist with a maximum age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task for the track info dialog, kept so cancel and onDestroy can stop
     * it; null when no fetch runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's url by hasNewHtml; live streams whose url equals it skip the
     * stream-info lookup. Volatile because it may be read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null means a fetch is under way, which
     * onSaveInstanceState preserves so onCreate can tell a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Text fields filled by setTrackInfo or the track-info helpers and shown by
     * onPrepareDialog(2); each empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description inside the track info dialog, captured in
     * onSaveInstanceState and reapplied by onPrepareDialog so rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * The track info layout, inflated once when dialog 2 is first created; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Set when showRefreshAction ran before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item as soon as it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is only set true for playlists that the
     * playlist manager loads or expands.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item of the current options menu, or null before the menu exists or when refresh
     * was removed.
     */
    private MenuItem refreshMenuItem;
    private int pendingFlagsA = -536870913;
    private int pendingFlagsB = -536870913;

    /**
     * The list shown in the recycler view. After onServiceConnected or syncPlaylists it can be the
     * same object the AudioService plays from, so edits here change playback.
     */
    private Playlist playlist;
    private CacheSource playlistSource;
    /**
     * Set from the binder in onServiceConnected; it is not cleared on disconnect or in onStop, so
     * code checks it together with isSamePlaylist before acting on this list.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Stops onStart from calling bindService again while an earlier bind has not connected yet;
     * onStop resets it after unbinding.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * Bound cache service, or null before binding and after onStop; rows read download status and
     * saved positions from it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Guards the start-and-bind in onStart the same way audioServiceBindRequested guards the audio
     * bind.
     */
    private boolean cacheServiceStarted;
    /**
     * Each flag gates both the context-menu entry and its handler, so a disabled feature cannot
     * run even from a stale menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Playback position slider; its progress is set from the service and from POSITION_CHANGED
     * broadcasts, and onStop drops the reference.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped by each blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so every Runnable posted to it runs on the UI
     * thread; task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The latest cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Toolbar background colour reported by onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarColor;
    private TextView trackTitleView;
    /**
     * Display rotation recorded in onCreate, -1 when no display was available.
     */
    private int initialRotation = -1;

    protected RecyclerView recyclerView;

    /**
     * Whether Playlist.hasResources reported the track type and file arrays; true sends loading
     * through the playlist manager service, false builds the list directly in onCreate.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;

    /**
     * Bridges the bound AudioService into this screen: on connect it picks one shared Playlist
     * object, starts a cache sync and honours any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service read from its reference, so the
            // bound service must hand back that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Nothing to reconcile until onCreate or a playlist broadcast has produced a local
            // list.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list may be playing it; only when it
                // holds nothing does it receive this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Take over the service's copy of this playlist so both share the same state
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here on both sides mutate one object, so the adapter is repointed
                        // to it and rows show the service's current index and state.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no list, so it receives this one; player type 2 matches the
                    // PLAYER_TYPE extra that every intent in this screen sends.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // Row statuses depend on what the service plays, so they are reconciled as soon as
                // the service is known.
                startCacheSync();
                // An explicit auto-play row wins over a plain start request. Both are cleared so a
                // later reconnect does not start playback again. As in updateAdapter, playback
                // starts only when the service is stopped, or paused on another list.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on this same list gives false, so reconnecting never
                // restarts a paused episode; paused on another list or fully stopped gives true.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayStart)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    if (mayStart)
                    {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            // Lets onPrepareOptionsMenu recompute whether "go to current track" is visible now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Bridges the bound AudioCacheService: selects its cache files, hands it to the adapter and
     * reconciles statuses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and this podcast's own file merged into it;
            // onStart repeats the same pair when it finds the service already bound, and a LOADED
            // broadcast naming either file triggers a resync.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24413_cache.dat");
            // Caching is switched on in the player only when the service is playing from this same
            // list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // From now on rows can draw download and progress state from the service.
            if (adapter != null) adapter.setCacheSource(audioCacheService);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The adapter loses its cache source so rows stop asking a disconnected service; the
            // audioCacheService field itself is only cleared in onStop.
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Visibility is applied before flipping, so consecutive ticks alternate shown,
                // hidden, shown.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the slider and time text once and reschedules itself every 1000 ms for as long as
     * the service reports playing; when playback stops the chain ends by itself.
     */
    private Runnable updateSeekBarRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the text is shown as 0:00
                    // instead of formatting -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar ties the callback to that view's message queue.
                        seekBar.postDelayed(Podcast24413.this.updateSeekBarRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onEpisodeClick(int position)
    {
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast24413_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24413_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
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
            // Without a bound cache service only the sound, share and info entries are offered,
            // because every playback entry depends on cache status.
            if (audioCacheService != null)
            {
                boolean isCurrent = true;
                // Remote, downloadable rows that are not cached yet get download and streaming
                // entries; cached, local or non-downloadable rows take the else branch.
                if (track != null && track.isDownloadable() && !track.isLocalFile() && !audioCacheService.hasCachedFile(track.url))
                {
                    if (showDownloadOptions)
                    {
                        CacheItem.CacheStatus status;
                        boolean canDownload;
                        // Example: status NONE allows downloading; QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING rule it out.
                        if (audioCacheService != null
                                && (status = audioCacheService.getStatus(track.url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING)
                        {
                            canDownload = true;
                        }
                        else
                        {
                            canDownload = false;
                        }
                        if (canDownload)
                        {
                            // While a row is streaming, a plain download is still offered but
                            // download-and-play is not.
                            if (audioCacheService.getStatus(track.url) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is only offered during an active download.
                    if (audioCacheService != null && audioCacheService.getStatus(track.url) == CacheItem.CacheStatus.DOWNLOADING)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    boolean canStream;
                    // Example: status NONE or QUEUED offers Stream; STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING do not.
                    if (audioCacheService != null
                            && (status = audioCacheService.getStatus(track.url)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING)
                    {
                        canStream = true;
                    }
                    else
                    {
                        canStream = false;
                    }
                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this playlist and that
                    // row is its active index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isActiveIndex(position))
                    {
                        isCurrent = false;
                    }
                    // isCurrent being true already implies audioService is non-null, so these
                    // calls need no separate check.
                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getSavedPosition(track.url) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Same current-row rule as above, but here the state comes from the playlist's
                    // own playbackState field rather than from service queries.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isActiveIndex(position))
                    {
                        isCurrent = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only for the current row while Playing; a Preparing current
                    // row shows both Play and Pause.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for any current-row state other than Stopped, Preparing
                        // included.
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getSavedPosition(track.url) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached copy of the row exists.
                    if (track != null && audioCacheService.hasCachedFile(track.url))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // These entries are added for every valid row, whether or not a cache service is
            // bound.
            if (ringtoneEnabled)
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast24413_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        // The parent screens are listed in an array resource, not in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this list before the play intent, so a play always
                    // switches playback to this podcast; with no local list index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    // Commands go through startService with the service's own action strings, so
                    // the service keeps running after this screen unbinds.
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24413");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop act on whatever the service is playing, even another list.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                /* If this is the currently loaded playlist this means we can control via the service.
                But if this isn't the currently loaded playlist then we need to go around the service and manipulate
                the playlist directly in preparation for the next time the service loads from an intent
                */
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // The service is not on this list, so only the stored current index moves;
                        // the adapter is notified so the highlighted row follows, and the next
                        // play starts there.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL tells the playlist the move came from the user rather than from a
                        // finished track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                final Playlist.ShuffleMode playOrder = getPlaybackOrder();
                Playlist.ShuffleMode mode;
                String message;
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                // The single toast is created lazily and then only its text changes.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first press asks for ONE_TRACK.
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
    }

    /**
     * Builds the PendingIntent the cache service fires to play a track after its download.
     * It is immutable, as Android 12 and later demand. PendingIntents with the same request code
     * and an equal Intent are one PendingIntent to the platform, so requestCode must differ for
     * each pending play.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int pos, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, pos, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Builds the explicit PLAY intent for AudioService with the row, player type 2, the playlist
     * id and the manager's key prefix; the title extra is added only when non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int pos, String title)
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", pos);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24413_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        // A second PendingIntent, for the manager's load of Podcast24413_playlist.json, rides
        // along as an extra; it takes its own code from RequestCodes.next so it does not collide
        // with any other pending load.
        Intent loadIntent = Podcast24413_PlaylistManager.createLoadIntent(context, "Podcast24413_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds share text for one track, always wrapped in the listening_to string. Example: title
     * T, artist A, album B, url U gives "T (A, B) U"; with no artist the album or date alone fills
     * the brackets; with no title only the url is used; with neither the wrapped text is empty.
     */
    private String buildListeningToText(AudioItem track)
    {
        String nowPlaying = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.publishedDate;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            // The published-date string is parsed by DateParser and shown as an
                            // abbreviated date in the device's locale.
                            nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlaying += album;
                            if (hasYear)
                            {
                                Date date = DateParser.parse(year);
                                nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                Date date = DateParser.parse(year);
                                nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    nowPlaying += ")";
                }
                // The title branch always leaves nowPlaying non-empty here, so the url is added
                // after a space.
                nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + track.url;
            }
            else
            {
                String url = track.url;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = track.url;
                }
            }
        }

        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    /**
     * Before API 23, WRITE_SETTINGS was granted at install time and Settings.System.canWrite did
     * not exist, so older devices count as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step for API 23+ when system settings cannot be written: the action and row are
     * stored, a rationale is shown, and OK opens this app's WRITE_SETTINGS screen with request
     * code 50, which onActivityResult uses to resume. Cancel, back or the negative button drop the
     * pending action.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step: makes sure storage access is in place, then sets the sound. requestCode 1, 2 or
     * 3 selects ringtone, notification or alarm; the same code is reused as the permission request
     * code so onRequestPermissionsResult can tell them apart.
     */
    private void requestWriteAndSetRingtone(int requestCode, int songIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = songIndex;
        // From Android 10 the sound goes into the media store without the permission (and it is
        // no longer granted).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for a rationale only after an earlier refusal, so the explanation
            // dialog comes first and requests the permission on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Podcast24413.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed: the system dialog is shown directly and its answer comes
                // back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission is already present or not needed, so the sound is set now; codes other
            // than 1 to 3 do nothing, and the pending pair is cleared either way.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(songIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2:
                {
                    setRingtone(songIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3:
                {
                    setRingtone(songIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside reaches cancelListener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            trackInfoItem = track;
                            // Only the progress dialog is requested here; onPrepareDialog(3) reads
                            // trackInfoItem and starts the actual lookup.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: // ringtone
                {
                    if (ringtoneEnabled)
                    {
                        // Without WRITE_SETTINGS the request detours through the system settings
                        // screen and resumes in onActivityResult.
                        if (canWriteSettings())
                        {
                            requestWriteAndSetRingtone(1, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                }
                case 2: // notification sound
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteAndSetRingtone(2, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                }
                case 3: // alarm sound
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteAndSetRingtone(3, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    if (shareEnabled)
                    {
                        // The share sheet opens only when a row was found; otherwise a toast
                        // explains why nothing happened.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                String nowPlaying = buildListeningToText(track);
                                if (nowPlaying.length() == 0)
                                {
                                    String appName = AppUtils.getAppName(this, accentColor);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    break;
                }
                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.isLiveStream())
                        {
                            // Each download-and-play gets a fresh request code so its
                            // PendingIntent stays distinct from any other still waiting.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, track.title, requestCode);
                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the call directly; otherwise the
                                // same request is sent as a DOWNLOAD intent with the autoplay flag
                                // and the play intent as extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(track.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast24413");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        // Live streams and non-downloadable rows are skipped even though the menu
                        // already filtered them, because the menu may have been built before the
                        // list changed.
                        if (track != null && track.isDownloadable() && !track.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.url, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }
                // Stream and Play share playTrack; whether audio comes from the network or a
                // cached file is left to the services.
                case 14: // stream
                case 15: // play
                {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24413");
                    break;
                }
                case 16: // pause
                {
                    // Pause acts only if the service is on this list and this row is its active
                    // one, so pausing a stale menu row cannot pause a different episode.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isActiveIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: // stop
                {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isActiveIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: // rewind
                {
                    // Rewind differs by row: the playing row is sought to 0 in the service and its
                    // saved progress zeroed; any other row only has its saved progress zeroed, so
                    // the next playTrack sends SEEK_TO 0.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when a position was actually reset.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            // Delete goes to the bound service when present, otherwise through a
                            // DELETE intent naming the url.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(track.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestWriteAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24413_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the view itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only on the first creation of this object.
        if (accentColor == -1) accentColor = AppUtils.getAppThemeId(this);

        boolean isGettingItemInfo = false;
        if (savedInstanceState != null)
        {
            // Keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a metadata fetch was under way when the activity was
            // torn down.
            isGettingItemInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last status or error line in the title view.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1, the default, means no row should start on its own.
            int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrackIndex = trackIndex;
            boolean startFromStopped = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain start requests are not carried by the intent, so this flag always starts false.
        startPlaybackPending = false;
        // If the manager is already loading, starting a second load is skipped and the result
        // arrives through playlistReceiver instead.
        if (!Podcast24413_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.hasResources(this, R.array.Podcast24413_track_types, R.array.Podcast24413_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload from the source unless the track info is being shown
                loadPlaylist(!showingTrackInfo && !isGettingItemInfo ? 86400000L : 0L);
            }
            else
            {
                // Lists that need no manager are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24413/podcast_playlist_23";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast24413_track_files, R.array.Podcast24413_track_titles, R.array.Podcast24413_track_descriptions, R.array.Podcast24413_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh instance neither playlist nor service is set yet, so getPlaybackOrder
                // yields SEQUENTIAL here.
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24413_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            // After recreation the saved flags already hold these values, so they are recomputed
            // only on a first start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasResources(this, R.array.Podcast24413_track_types, R.array.Podcast24413_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean refreshInProgress = Podcast24413_PlaylistManager.isExpanding(this);
            // If an expand is running the refresh spinner is shown again; if the menu is not built
            // yet, startProgressWhenReady defers it.
            if (refreshInProgress) showRefreshAction();
        }
        // Makes the hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            int currentRotation = display.getRotation();
            initialRotation = currentRotation;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Both OK and cancel clear the flag, so a later recreation
                                        // will not reopen the dialog.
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
                            }
                        )
                        .create();
                break;
            }
            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling stops the task and removes dialog 3 so the next
                                // request builds a fresh one; with no task running the cancel only
                                // closes it.
                                if (trackInfoTask != null)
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
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Kept so showRefreshAction and hideRefreshAction can expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        Intent intent = null;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    // Both conditions are needed: the service must hold this list and the list
                    // must have a current index, -1 meaning none.
                    if (playingThisList && position != -1)
                    {
                        intent = new Intent(this, Podcast24413_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast24413_PlaylistManager.setCurrentPlaylist(playlist);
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
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first because the refreshed list will be shown
                // through updateAdapter, which scrolls back to the stored "listIndex".
                savePositions();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24413");
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    // Menu choices pass a null notice, so unlike the repeat button they show no
                    // toast.
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    // Shuffle menu choices change only this list's mode, which is the service's
                    // mode too while both share the object.
                    playlist.shuffleMode = mode;
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.share:
            {
                String nowPlaying = "";
                // While the service is active its now-playing text is used unless it is empty or
                // equals the no_track string. Example: service text X and url U give
                // listening_to(X) followed by " U"; a rejected text gives just U.
                if (audioService != null && audioService.isActive())
                {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    else
                    {
                        nowPlaying = "";
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null)
                    {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += track.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlaying = buildListeningToText(track);
                }
                // Last fallback: the app's name in the listening_to string, so the share sheet
                // never gets empty text.
                if (nowPlaying.length() == 0)
                {
                    String appName = AppUtils.getAppName(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
            {
                result = false;
            }
        }
        if (intent != null)
        {
            startActivity(intent);
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        savePositions();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
            {
                // A dialog restored by the system after recreation is only filled when the flag
                // says it should be showing.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            String title;
                            // An empty or missing title shows the track_has_no_title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                title = trackInfoTitle;
                            }
                            else
                            {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section (artist, album, year, stream info, description) shows its
                        // heading, divider and text only for a non-empty field, and hides all
                        // three with GONE otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after layout, when the
                                    // ScrollView knows its content height.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: // getting track info
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Only live streams show listener statistics. For other items the dialog shows
                    // the item's own title and description, with the artist, album and year that
                    // the lookup reads from the file's tags.
                    if (item.isLiveStream())
                    {
                        /* With remote streams, make sure the stream text looks like a new URL
                            before trying to get stream info
                         */
                        if (hasNewHtml(item.url))
                        {
                            trackInfoItem = item;
                            RemoteTrackInfoTask.Listener listener = new Podcast24413StreamInfoListener(this, item);
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
                            // The task is stored so cancelling dialog 3 or onDestroy can stop it.
                            trackInfoTask = streamTask;
                            streamTask.execute(item.url);
                        }
                        else
                        {
                            // showTrackInfo closes dialog 3 and opens dialog 2 with the item's own
                            // title and description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Podcast24413TrackInfoResultCallback(this, item);
                        // Bundled assets are opened through the AssetManager; a non-empty playlist
                        // assetDir is prefixed. Example: assetDir "a" and url "b.mp3" open
                        // "a/b.mp3".
                        if (item.isLocalAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            AssetFileDescriptor afd = null;
                            try
                            {
                                String url = item.url;
                                String folder = playlist != null ? playlist.assetDir : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                                afd = getAssets().openFd(url);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Podcast24413ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Remote files are read by url on the task's background thread.
                            RemoteMetadataTask infoTask = new RemoteMetadataTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.url);
                        }
                    }
                }
                else
                {
                    // With no item, the progress dialog is removed and the error toast shown.
                    if (handler != null)
                    {
                        handler.post(new Podcast24413ErrorToastRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (playingThisList && position != -1)
                {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reload();
            PlaylistStatus status = Podcast24413_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll is captured here because the dialog's views do not outlive the
                // activity.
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
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBindRequested)
        {
            audioServiceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later on
            // audioServiceConnection.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;
            Intent bindIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            startService(bindIntent);
            bindService(bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound)
        {
            // Already bound across a stop and start: the cache files are selected and merged
            // again, as on first connect.
            if (audioCacheService != null)
            {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24413_cache.dat");
            }
        }

        // LocalBroadcastManager delivers these only within this process, on the main thread.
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Podcast24413_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            audioServiceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSource(null);
        // Called before audioCacheService is nulled below, so the request can still reach the
        // bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Dropped view references are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
    {
        if (backgroundColor != -1) toolbarColor = backgroundColor;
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

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load Podcast24413_playlist.json, rejecting a saved copy older
     * than maxSourceAge milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxSourceAge)
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.action.LOAD", null, this, Podcast24413_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24413_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSourceAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it when
     * done; PLAYLIST_EXPANDED swaps it in and hides the spinner, and an ERROR_EXPANDING status
     * only hides it.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24413_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24413/podcast_playlist_23";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24413_Episode";
        // Set the temporary unexpanded playlist to get it out of the way
        Podcast24413_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24413_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24413_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24413_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24413_track_types);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24413_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Applies a repeat mode to the service and this list, then stores its name under REPEAT_MODE
     * in a private preferences file; commit writes synchronously. A toast appears only for a
     * non-empty notice.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notice)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0)
        {
            if (notice != null && notice.length() > 0)
            {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(notice);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows the current playlist: creates the adapter on first use with this activity as click and
     * menu listener, otherwise repoints it. Then it restores the scroll position and runs any
     * pending auto-play. With no service bound yet the pending request stays for
     * onServiceConnected.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24413));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // The cache source is only replaced when one is bound, so a repoint never clears
                // it.
                if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
            }
        }
        restorePositions();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same start rule as onServiceConnected: only a stopped service, or one paused on
                // another list, is told to play.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                startPlaybackPending = false;
                autoPlayTrackIndex = -1;
            }
            else if (startPlaybackPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Priority order: this list's mode, then the service's play order, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null)
        {
            if (playlist != null)
            {
                playOrder = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playOrder = audioService.getPlayOrder();
            }
            else
            {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Starts one row in the service. The row becomes this list's current index first, the item is
     * read through the adapter, and the service gets this list plus a PLAY intent. If the service
     * is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
        {
            // Requires the adapter to exist; with no adapter track stays null and nothing is sent.
            track = adapter.getItem(position);
        }
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", position);
            if (audioCacheService != null)
            {
                int progress = audioCacheService.getSavedPosition(track.url);
                // A saved position of 0 or more is passed as SEEK_TO. Example: saved 90000 sends
                // SEEK_TO 90000, so playback resumes where it was left; a rewound row sends 0.
                if (progress >= 0) intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", progress);
            }
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Scrolls to the row index saved by savePositions, or to the top when none was stored.
     */
    private void restorePositions()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus this list's playback state name and current index,
     * in the activity's private preferences.
     */
    private void savePositions()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) when no row is fully visible, stored as 0 so restorePositions
            // scrolls to the top.
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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
     * Hands one row to SetRingtoneService after checks in order: external storage mounted, a
     * playlist, a valid row, not a live stream, and telephony when the type is a ringtone. Each
     * failed check shows its own toast instead.
     */
    private void setRingtone(int songPosition, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(songPosition))
                {
                    track = playlist.getItem(songPosition);
                }
                if (track != null)
                {
                    if (!track.isLiveStream())
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist's asset folder and the sound type go to the
                            // service; its result comes back as a RINGTONE_SET or ERROR broadcast.
                            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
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
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device reporting
        // PHONE_TYPE_NONE is refused a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeResId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Only the fully mounted state counts; read-only mounts return false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists and returns true for enabled;
     * otherwise it sets startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction()
    {
        boolean enabled = false;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            enabled = true;
        }
        // Retry once the options menu has been created
        startProgressWhenReady = !enabled;
    }

    /**
     * Collapses the refresh action view and cancels any deferred expand.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the list from its static slot, so it must be set before the SAVE intent is
     * sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.action.SAVE", null, this, Podcast24413_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24413_playlist.json");
        Podcast24413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * statusText is stored even when the view cannot be found, so the text survives until it can
     * be shown.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * True whenever the service holds this list, in any state, not only while audio plays.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns false for a null url or one equal to lastBadHtml.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True when the service maps the cache entry's file name to a path that exists on disk; this
     * touches storage, so callers run it in the background task.
     */
    private static boolean isCachedFileAvailable(AudioCacheService service, String filePath)
    {
        return service != null
                && filePath != null && filePath.length() > 0
                && new File(service.getFilePath(filePath)).exists();
    }

    /**
     * Each call starts a new task on AsyncTask's default executor and keeps only the latest one in
     * cacheTask for onStop to cancel.
     */
    private void startCacheSync()
    {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null)
        {
            cacheTask.execute();
        }
    }

    /**
     * Gives the service a newly loaded copy of the list without losing its place. Callers set
     * playlist to newPlaylist beforehand, so the first test compares the service's list with the
     * new one. If the service plays some other playlist it is left alone; otherwise the current
     * index is carried over, the playback state copied and the service switched to the new object.
     */
    private void syncPlaylists(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // When the index no longer matches the service's current item, that item is
                    // searched in the new list, first as an item and then by url.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOfItem(currentTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentTrack.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service holds a list and this one is kept, so rows show the
                // service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Fills the dialog fields for a live stream. Unless stream is the shared StreamInfo.empty()
     * instance, checked by reference, the now-playing text goes below the title after a blank line
     * and the stream block lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, StreamInfo stream)
    {
        String shoutcastInfo;
        if (stream != null && stream != StreamInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = stream.getNowPlaying().length() > 0 ? item.title + newLine + newLine + stream.getNowPlaying() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(stream.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, stream.peakListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, stream.maxListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, stream.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared, which hides their sections in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch and shows its result. The fetch state is cleared at once; the dialog work is
     * posted to the main thread, where dialog 3 is removed, fields filled, scroll reset to the top
     * and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stream)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, stream);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24413TrackInfoResultCallback, Podcast24413ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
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
     * Receives playlist manager results and swaps the loaded or expanded list into this screen,
     * keeping the audio service in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String action = data.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old list before it is replaced: false when no service is
                // bound or it holds a different playlist, true when it holds this one or none.
                boolean isSameAudioPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isSameAudioPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old list is still in place, so its shuffle mode carries over to
                // the loaded one; repeat is always reset to OFF.
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist prevList = Podcast24413_PlaylistManager.getCurrentPlaylist();
                if (prevList != null)
                {
                    playlist = prevList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    updateAdapter();
                    // A freshly loaded list is saved right away through the manager.
                    savePlaylist();
                    if (isSameAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the list is rebuilt from resources.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSameAudioPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isSameAudioPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist prevList = Podcast24413_PlaylistManager.getCurrentPlaylist();
                if (prevList != null)
                {
                    playlist = prevList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    updateAdapter();
                    if (isSameAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name, parsed with valueOf; only
                // ERROR_EXPANDING changes the screen, by hiding the spinner.
                String message = data.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service: redraws on status changes and after its cache
     * files load, and turns deletions and errors into toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (url != null
                        && url.length() > 0
                        && playlist != null)
                {
                    playlist.indexOf(url);
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only for urls that belong to this playlist.
                String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (url != null
                        && url.length() > 0
                        && playlist != null
                        && playlist.indexOf(url) != -1)
                {
                    Toast.makeText(Podcast24413.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Only loads of the two cache files this screen uses trigger a new sync.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast24413_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
            {
                // Error text from the cache service is shown as is; empty messages are skipped.
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast24413.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to this screen, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // State changes redraw every row, since the playing row's state icon depends on
                // it.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Missing position extras are read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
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
                // Playback errors replace the track title line and, through setTrackTitle, survive
                // recreation.
                if (status != null) setTrackTitle(status);
            }
        }
    }

    /**
     * Background pass that reconciles each row's cache entry with storage and playback. Flags
     * follow whether the file exists, queued rows are downloaded when storage is writable, and the
     * row the service is playing gets STREAMING, PLAYING or PAUSED while other rows left as
     * PLAYING or STREAMING become STOPPED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Read once, so clearing the field in onStop does not affect this run.
            AudioCacheService audioCacheService = Podcast24413.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                // Readable storage lets found files count as present; writable storage allows
                // queued downloads to start.
                boolean keepDownloads = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageWritable();
                if (audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current track stays a placeholder
                    // item, so no row here matches it.
                    AudioItem currentTrack = AudioItem.empty();
                    if (isSamePlaylist)
                    {
                        currentTrack = audioService.getCurrentItem();
                    }

                    final int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // Checked once per row, so the cancel in onStop ends the loop early.
                        if (isCancelled()) break;
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.url;
                            boolean isSameTrack = track.isSameTrack(currentTrack);

                            if (audioCacheService.isInCache(url))
                            {
                                CacheItem item = audioCacheService.getCacheItem(url);
                                // A flagged entry whose file is gone, or storage unreadable, loses
                                // its flag.
                                if (item.flagged)
                                {
                                    boolean fileExists = (keepDownloads && isCachedFileAvailable(audioCacheService, item.fileName));
                                    if (!fileExists)
                                    {
                                        audioCacheService.setFileFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = (keepDownloads && isCachedFileAvailable(audioCacheService, item.fileName));
                                    if (fileExists)
                                    {
                                        audioCacheService.setFileFlag(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = item.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.isLiveStream())
                                    {
                                        audioCacheService.download(track.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack))
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isSamePlaylist && isSameTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    // Service playing this row: a prepared player marks it
                                    // STREAMING, an unprepared one PLAYING.
                                    if (audioService.isPrepared())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound only the file flags are reconciled; playback
                    // statuses are left as they are.
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled()) break;
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.url;
                            if (audioCacheService.isInCache(url))
                            {
                                CacheItem item = audioCacheService.getCacheItem(url);
                                if (item.flagged)
                                {
                                    boolean fileExists = (keepDownloads && isCachedFileAvailable(audioCacheService, item.fileName));
                                    if (!fileExists)
                                    {
                                        audioCacheService.setFileFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = (keepDownloads && isCachedFileAvailable(audioCacheService, item.fileName));
                                    if (fileExists)
                                    {
                                        // file not flagged yet
                                        audioCacheService.setFileFlag(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; rows are redrawn only when the pass changed something and
            // was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
