/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and track info for it. The playlist comes either from a JSON file that the
 * Podcast24418_PlaylistManager service loads or expands from resource arrays, or, when those
 * arrays are absent, is built straight from the arrays in onCreate. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop saves, unbinds and
 * unregisters them in the reverse direction, so service references and receivers are only live
 * between the two. Context menu entries carry the action as group id and the playlist index as
 * item id, which onContextItemSelected decodes. Track info is fetched by background tasks started
 * from onPrepareDialog for the progress dialog (id 3), and their results land in fields that
 * onPrepareDialog copies into the info dialog (id 2).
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
 * The activity is its own episode-click, context-menu and button-click listener, so the single
 * PlaylistAdapter created in updateAdapter routes every row event and every player button back to
 * the methods below.
 */
public class Podcast24418 extends MivorioActivity
        implements
            PlaylistAdapter.OnEpisodeClickListener,
            PlaylistAdapter.ContextMenuListener, View.OnClickListener
{

    //--------------------------------------------------------------------------------------------
    private static boolean allowDownloadOption = true;
    /**
     * Used only by isParentReachable to ask whether the "material" parent can be reached.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Bound flags are set in the connection callbacks; started flags are set in onStart before
     * bindService returns, so a second onStart during a pending bind does not bind twice. onStop
     * resets both pairs.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Obtained from the binder in cacheConnection and set back to null in onStop; every use below
     * checks for null because menus and clicks can arrive before the bind finishes.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each bind, cache connect or LOADED broadcast replaces this with a new task without
     * cancelling the earlier one; only onStop cancels the latest.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per dialog creation in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True when the track type and file arrays exist as resources; decides between asking the
     * playlist manager for a JSON playlist and building a static one, and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateAdapter or the audio connection starts track 0 once both the playlist and
     * the service exist, then clears it; onCreate always resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is kept across
     * rotation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Held so refresh progress can be shown as an expanded action view; null whenever the menu has
     * not been built or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it.
     */
    private boolean progressPending;

    /**
     * Package-private and -1 until onCreate fills it from AppUtils.getAppThemeId; it is passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int podcastId = -1;
    /**
     * Ringtone request carried across permission dialogs and the system settings screen: type 1 is
     * ringtone, 2 notification and 3 alarm, matching the context menu group ids and the permission
     * request codes; -1 in both means nothing pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;


    /**
     * Refreshed from PodcastPreferences in onStart; the intents this activity sends to
     * AudioService always carry player type 2 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One shared Toast so a new shuffle or repeat message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;

    /**
     * Same bound and started pairing as the cache service flags, for AudioService.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Last text passed to showTitle; saved and restored so the title survives rotation.
     */
    private String statusText;

    /**
     * These four flags gate both the context menu entries and the matching cases in
     * onContextItemSelected; all start true and the shown code does not change them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinkTask tick to alternate the elapsed time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so work posted here
     * from background metadata callbacks runs where views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Captured from the default display at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * May be the same object AudioService holds: the audio connection adopts the service's
     * instance when both describe the same playlist, so changes to shuffle or repeat then reach
     * the service directly.
     */
    private Playlist playlist;
    private TextView titleView;
    /**
     * Both views are looked up lazily and dropped in onStop so a recreated layout is searched
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;


    /**
     * Track info dialog state; all of these are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be rebuilt with the same content after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata fetch; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a rotation during the fetch
     * restarts it through dialog 3.
     */
    AudioItem pendingTrack;

    /**
     * Read by isNewHtml on the main thread and declared volatile so a write from another thread is
     * seen there; a URL equal to it is treated as already tried.
     */
    volatile String lastBadHtml;

    /**
     * From the launching intent's "AutoPlayTrack" extra; -1 means none, and the first place that
     * can play it resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Takes the service reference, reconciles the service's playlist with this screen's, starts a
     * cache sync and plays any pending track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceReference; if get() yields null the
            // whole block below is skipped but the bound flag is still set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is simply handed this screen's
                // playlist with cache use turned on.
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else
                {
                    // When the service already plays the same playlist, its instance replaces ours
                    // and the adapter is pointed at it, so the list shows the service's current
                    // index and state; a different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(p))
                    {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // Rerun on every connect so row statuses such as PLAYING or PAUSED match what the
                // service reports now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute(new Void[0]);
                }

                // An explicit track from the intent wins over the generic pending start; both
                // flags are cleared so playback starts once. Example: extra AutoPlayTrack=3 gives
                // playTrack(3), then autoPlayTrack becomes -1 and a later updateAdapter does
                // nothing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that a service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(
                ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the audio connection; no null check follows, so the two
            // cache-file calls assume the reference is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is made active first and this podcast's own cache file merged
            // into it second; onStart repeats the same pair when the service is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24418_cache.dat");

            // Cache use is switched on only when the service is playing this same playlist.
            if (audioService != null)
            {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setCacheEnabled(true);
                }
            }

            // Handing the service to the adapter as its cache source lets rows show download and
            // play status; recyclerView is set in onCreate, before any bind.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(audioCacheService);
            }

            // A sync after the cache connects fixes stale statuses recorded in the cache files.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(
                ComponentName componentName) {
            cacheServiceBound = false;
            // The adapter's cache source is cleared so rows stop reading from a service that is
            // gone.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    private CacheSource cacheSource;

    /**
     * Wraps a play intent for AudioService so the cache service can fire it when a download
     * finishes. Without an update flag, Android reuses an existing PendingIntent that has an equal intent
     * and request code, and keeps that one's extras. Callers therefore pass a fresh code from
     * RequestCodes.next() for each track.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index,
                                           String title, int requestCode)
    {
        // Immutable, so the cache service fires the intent exactly as built here.
        final int flags = PendingIntent.FLAG_IMMUTABLE;
        Intent intent = buildPlayIntent(context, playlist, index, title);
        final PendingIntent pending = PendingIntent.getService(context, requestCode, intent, flags);
        return pending;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when known, the manager's action prefix, an optional title and a nested
     * PendingIntent for reloading the playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int index, String title)
    {
        final String extraTitle = "com.mivorio.dev625086.app648218.extra.TITLE";
        final String extraLoadIntent = "com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT";

        Intent intent = new Intent(
                "com.mivorio.dev625086.app648218.audio.action.PLAY",
                null, context, AudioService.class);

        final String extraIndex = "com.mivorio.dev625086.app648218.extra.TRACK_INDEX";
        intent.putExtra(extraIndex, index);

        intent.putExtra(
                "com.mivorio.dev625086.app648218.extra.PLAYER_TYPE",
                2);
        // With a null playlist the id extra is left out rather than sent empty.
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24418_PlaylistManager.getActionPrefix());

        // Null or empty titles are not put, so the receiver sees no title extra at all.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra(extraTitle, title);
        }

        // The nested PendingIntent starts Podcast24418_PlaylistManager with createLoadIntent's
        // intent for the playlist JSON file; a fresh request code from RequestCodes.next() keeps
        // each built PendingIntent distinct.
        final Intent loadIntent = Podcast24418_PlaylistManager.createLoadIntent(context, "Podcast24418_playlist.json");
        final int loadRequestCode = RequestCodes.next();
        final int loadFlags = PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent pendingLoadIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, loadFlags);
        intent.putExtra(extraLoadIntent, pendingLoadIntent);

        return intent;
    }

    /**
     * Returns the listening_to text around a description of the item. Example: title "Ep 1", album
     * "Show", artist "Host" and a date give "Ep 1 (Show, Host, <short date>) <url>"; a title with
     * none of those gives "Ep 1 <url>"; no title gives just the URL; a null item gives an empty
     * description inside the format string.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        // The do/while(false) lets each early case break straight to the final getString.
        do
        {
            if (item == null)
            {
                break;
            }
            String title = item.title;
            // Without a title the URL alone is the description, and an empty URL leaves it empty.
            if (title == null || title.length() <= 0)
            {
                if (item.url != null && item.url.length() > 0)
                {
                    description = item.url;
                }
                break;
            }

            String album = item.album;
            String artist = item.artist;
            String date = item.publishedDate;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = date != null && date.length() > 0;

            // The parenthesised part is added only when at least one of album, artist or date is
            // present, joined by ", " in that order.
            if (hasAlbum || hasArtist || hasDate)
            {
                String extra = title + " (";
                if (hasAlbum)
                {
                    extra += album;
                    if (hasArtist)
                    {
                        extra += ", " + artist;
                    }

                    if (hasDate)
                    {
                        // DateParser.parse turns the published date string into a Date, shown as
                        // an abbreviated date only, with no time.
                        extra += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasArtist)
                {
                    extra += artist;
                    if (hasDate)
                    {
                        extra += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasDate)
                {
                    extra += DateUtils.formatDateTime(this,
                            DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                }
                extra += ")";
                title = extra;
            }

            // The title is non-empty at this point, so a space always separates it from the URL.
            if (title.length() > 0)
            {
                title += " ";
            }

            title += item.url;
            description = title;
        } while(false);

        return getString(R.string.listening_to, description);
    }

    /**
     * Remembers the request, then either asks for storage permission (through a rationale dialog
     * first when Android says one should be shown) or, when already granted, sets the sound
     * immediately. The permission request code is the type, which onRequestPermissionsResult uses
     * to choose the ringtone kind.
     */
    private void ensureStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // With a rationale, OK requests the permission, Cancel or Back clears the pending
            // request so nothing runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingType, equal to type here, so the result
                                        // arrives under request code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Podcast24418.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );

            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm sounds; any other value
            // does nothing but still clears the pending request.
            switch(type)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored.
     */
    @Override
    public void onEpisodeClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast24418_Episode.class);
        // CLEAR_TOP brings an existing episode activity to the front and finishes those above it
        // instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The playlist is stored with the manager before launch, so the episode screen is started
        // after it is set.
        Podcast24418_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch goes through AdLoader with an IntentLauncher wrapping the intent.
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file, passing the maximum age in
     * ms; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 or 24 h, onRestart 24 h.
     */
    private void loadPlaylist(long timeoutMs)
    {
        Intent intent =
                new Intent("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.action.LOAD",
                        null, Podcast24418.this, Podcast24418_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24418_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMs);
        startService(intent);

    }

    /**
     * Ends the fetch, then on the main thread closes the progress dialog, stores the item's title,
     * description and optional stream statistics in the track info fields, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcast)
    {
        metadataTask = null;
        pendingTrack = null;

        // uiHandler is final and set at construction, so this return is never taken in practice.
        if (uiHandler == null)
        {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // removeDialog rather than dismissDialog, so the next showDialog(3) builds a fresh
                // progress dialog and runs onPrepareDialog again.
                removeDialog(3);
                String shoutTitle = "";
                // Compared by reference with StreamInfo.empty(); onPrepareDialog passes that same
                // object when it skips the stream fetch.
                if (shoutcast != null && shoutcast != StreamInfo.empty())
                {
                    String newline = System.getProperty("line.separator");
                    if (shoutcast.getNowPlaying().length() > 0)
                    {
                        // Now-playing text, when present, follows the title after a blank line.
                        trackInfoTitle = item.title + newline + newline + shoutcast.getNowPlaying();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Five lines: online or offline status, current and unique listeners, peak,
                    // maximum, and bitrate.
                    shoutTitle = getString(
                            shoutcast.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                    shoutcast.currentListeners, shoutcast.uniqueListeners)
                            + newline +
                            getString(R.string.metadata_peak_listeners,
                                    shoutcast.peakListeners)
                            + newline +
                            getString(R.string.metadata_max_listeners,
                                    shoutcast.maxListeners)
                            + newline +
                            getString(R.string.metadata_bitrate,
                                    shoutcast.bitrate)
                            ;
                }
                else
                {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutTitle;
                // Artist, album and year are cleared on this path, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // showDialog creates dialog 2 only the first time; onPrepareDialog runs on every
                // call and copies these fields into the views.
                showDialog(2);

                isNewHtml(item.url);
            }
        });
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the shared preferences file named after SoundBoardActivity, and shows the
     * message as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev625086.app648218.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    // The shared toast is created once with empty text and then re-texted for each
                    // message.
                    toast = Toast.makeText(Podcast24418.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers Back and touches outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml, true for anything else;
     * onPrepareDialog uses it to decide whether to fetch stream information.
     */
    private boolean isNewHtml(String html)
    {
        if (html == null)
        {
            return false;
        }

        if (html.equals(lastBadHtml))
        {
            return false;
        }

        return true;
    }

    /**
     * False for a null service or a null or empty name; otherwise checks the path that the service
     * builds for the name on disk.
     */
    private boolean cacheFileExists(AudioCacheService service, String fileName)
    {
        return service != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Remembers the text for saved state and looks up the title view lazily, since playTrack and
     * onStop null the reference to force a new lookup.
     */
    private void showTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Below API 23 write access to system settings is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean writeOk = true;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M)
        {
            writeOk = Settings.System.canWrite(this);
        }
        return writeOk;
    }

    /**
     * Records the ringtone request and asks for confirmation; OK opens the system page for this
     * package with request code 50, and onActivityResult continues to the storage step.
     */
    private void ensureWriteSettingsPermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package URI makes the settings screen open on this
                                        // app's entry.
                                        write_settings_intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                                        startActivityForResult(write_settings_intent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
        );
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected when the playlists match.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Hands a newly loaded playlist to the service, keeping the service's current track
        // selected when the two describe the same playlist. If the service has a different
        // playlist the method returns early and the service keeps it.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.ensureInitialized();
            // When the service already holds the very playlist this screen uses, no index mapping
            // is needed and only the playback state is copied.
            if (!servicePlaylist.isSame(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                // The service's stored index is not trusted when it is -1 or points at a different
                // item than the one the service reports as current; the current item is then
                // searched in the new list, first as an item and then by URL. Example: current
                // item moved from row 4 to row 6 in the reloaded list, so index becomes 6.
                if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOfItem(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOf(currentItem.url);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index not found stays -1 and fails isValidIndex, so the new playlist keeps
                // its own current index.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Runs whenever the service had a playlist, so list rows show the service's playing,
            // paused or stopped state.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Plays a row: sets it as current, hands the playlist to the service with cache use on, and
     * starts the service's play action with the index and any saved position; binds too if not yet
     * bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so recyclerView must already be set, which onCreate
        // does.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        // Without an item or a service nothing is started, although the playlist's current index
        // has already moved.
        if (item == null || audioService == null)
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, Podcast24418.this, audioService.getClass());
        final String extra = "com.mivorio.dev625086.app648218.extra.TRACK_INDEX";
        intent.putExtra(extra, index);
        int offset = -1;
        if (audioCacheService != null)
        {
            // A value of 0 or more from getSavedPosition for the URL is sent as the SEEK_TO position.
            // -1 means no seek extra is sent. onCreateItemContextMenu reads the same value when
            // deciding on rewind.
            offset = audioCacheService.getSavedPosition(item.url);
            if (offset >= 0)
            {
                final String offsetExtra = "com.mivorio.dev625086.app648218.extra.SEEK_TO";
                intent.putExtra(offsetExtra, offset);
            }
        }

        // startService before bindService keeps the service running after this activity unbinds in
        // onStop.
        startService(intent);

        // Forces showTitle to look the title view up again.
        titleView = null;
        // Binds with the same play intent only when not yet bound; audioServiceStarted keeps
        // onStart from binding a second time.
        if (!audioServiceBound)
        {
            audioServiceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Checks storage, playlist, index, source type and, for ringtones, telephony in that order;
     * the first failure shows a long toast and stops. If all pass, SetRingtoneService is started
     * with the item, the playlist's asset folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        do {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                break;
            }

            // Live streams have no fixed file, so they are refused with a message naming the sound
            // kind.
            if (item.sourceType.isStream())
            {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                break;
            }

            // A device whose TelephonyManager reports no phone type cannot take a ringtone;
            // notification and alarm sounds are still allowed.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                break;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            final String extra = "com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM";
            intent.putExtra(extra, item);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER",
                    playlist.assetDir);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE",
                    type);
            startService(intent);

        } while(false);

    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int ringtoneNameId = 0;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(ringtoneNameId);
    }

    private static String getEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file, showing refresh progress until a PLAYLIST_EXPANDED or ERROR broadcast
     * arrives.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24418_PlaylistManager.class);
        // A fresh, itemless playlist with the screen's name and settings is set as the manager's
        // current playlist; the local variable shadows the field, which keeps the old list until
        // the broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24418/podcast_playlist_28";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // Shuffle is carried over from currentShuffleMode while repeat is reset to OFF.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24418_Episode";
        Playlist playlist = builder.build();
        Podcast24418_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24418_track_files);
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24418_track_titles);
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24418_track_descriptions);
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24418_track_types);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24418_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet, this only records the request for onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Creates or updates the list adapter for the current playlist, restores the scroll position,
     * then starts pending playback when the service allows it.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times because it serves as episode-click, context-menu
            // and click listener.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast24418
                    )
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // An adapter is only pointed at the cache service when one is bound, so an earlier
                // cache source is kept otherwise.
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        do
        {
            if (playlist == null || audioService == null)
            {
                break;
            }

            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts when the service reports prepared, or when it is paused on
                // another playlist; paused on this playlist keeps the pause. Example: paused on a
                // different podcast and AutoPlayTrack=2 gives playTrack(2). autoPlayTrack is
                // cleared either way.
                if (audioService.isPrepared() || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!startPlaybackPending)
                {
                    break;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPrepared() || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
            }
            // Reached only after one of the branches ran, so the pending start is consumed even if
            // nothing played.
            startPlaybackPending = false;
        } while (false);
    }

    /**
     * Prefers the playlist's own shuffle mode, then the service's play order, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlayOrder();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved under "listIndex" by savePlaybackState, or row 0 if nothing was
     * saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this one by isSamePlaylist;
     * receivers and the prev and next buttons use it to decide whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Counts as having telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telMgr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null && (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only mounts fail the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows its progress indicator; without the item the
     * request is kept in progressPending.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no item, so a later menu build does not show
     * progress.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }


    /**
     * Stores the first fully visible row (0 when none is), the playlist's playback state name and
     * current index in this activity's own preferences; onPause calls it and the refresh handler
     * calls it before reloading.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        // findFirstCompletelyVisibleItemPosition gives -1 for an empty list or a row taller than
        // the screen.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }

        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            edit = prefs.edit();
            if (edit != null)
            {
                edit.putInt("listIndex", index);
                if (playlist != null)
                {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Hands the playlist to the manager and asks it to write the JSON file; the PLAYLIST_SAVED
     * reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.action.SAVE",
                        null, Podcast24418.this, Podcast24418_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24418_playlist.json");
        Podcast24418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Group ids are the action codes that onContextItemSelected switches on, and item ids are the
     * playlist index. Playback and download entries need a bound cache service; without one only
     * the sound, share and track info entries are offered. Downloadable remote items not yet cached get download and stream entries.
     * Other items get play, pause and stop based on the playlist's state, plus delete when a
     * cached file exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        do {
            // A missing playlist or an index out of range leaves the menu empty.
            if (playlist == null || !playlist.isValidIndex(index))
            {
                break;
            }

            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean playing = true;
                // This branch covers downloadable remote items whose file is not cached yet;
                // everything else uses the play, pause and stop branch below.
                if (item != null &&
                        item.isDownloadable() &&
                        !item.isLocalFile() &&
                        !audioCacheService.hasCachedFile(item.url)) {
                    if (allowDownloadOption) {
                        if (canQueueDownload(item)) {
                            // Download-and-play is hidden while the item is streaming, but plain
                            // download is still offered.
                            if (audioCacheService.getStatus(item.url)
                                    != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloading(item)) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    if (isNotPlaying(item)) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as playing only when the service plays this playlist and the
                    // row is its active index.
                    if (!isPlayingThisPlaylist() || !playlist.isActiveIndex(index)) {
                        playing = false;
                    }
                    // Example: the active row while playing gets pause, stop and, past position 0,
                    // rewind; while paused it gets stop and rewind only.
                    if (playing && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!isPlayingThisPlaylist() || !playlist.isActiveIndex(index)) {
                        playing = false;
                    }
                    // In this branch the state comes from the playlist, which is the service's
                    // instance when both match.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this very row is in the Playing state.
                    if (!playing || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache service reports a cached file for the
                    // URL.
                    if (item != null && audioCacheService.hasCachedFile(item.url)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // The sound, share and info entries are added whether or not the cache service is
            // bound.
            if (ringtoneAllowed)
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } while (false);
    }

    /**
     * Returns false while the URL is queued, downloading, downloaded or playing; every other
     * status, including STREAMING, allows a new download.
     */
    private boolean canQueueDownload(AudioItem item)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.url);
        if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                cacheStatus == CacheItem.CacheStatus.PLAYING)
        {
            return false;
        }

        return true;
    }

    /**
     * False while the URL is streaming, downloading, downloaded or playing, so the stream entry is
     * hidden in those states.
     */
    private boolean isNotPlaying(AudioItem item)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.url);
        if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                cacheStatus == CacheItem.CacheStatus.PLAYING)
        {
            return false;
        }

        return true;
    }

    private boolean isDownloading(AudioItem item)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.url);
        if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
        {
            return true;
        }

        return false;
    }

    /**
     * Matches the request code used for the write settings screen in
     * ensureWriteSettingsPermission.
     */
    private static final int REQUESTED_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int activity, int result, Intent data)
    {
        switch (activity)
        {
            case REQUESTED_WRITE_SETTINGS:
                // The result code is not used; canWrite is checked again, since the settings
                // screen reports its outcome only through the permission itself.
                if (canWriteSettings())
                {
                    // A granted setting moves the pending request on to the storage permission
                    // step; a refusal drops it.
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        ensureStoragePermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        // Super is called for every request code, including the one handled here.
        super.onActivityResult(activity, result, data);
    }

    /**
     * The item id carries the playlist index and the group id the action, matching
     * onCreateItemContextMenu. An index of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id carries the action code set in onCreateItemContextMenu.
        int type = item.getGroupId();
        Intent shareIntent = null;
        switch(type)
        {
            case 1:
                // Sound actions first need write settings access and then storage permission; when
                // settings access is missing the chain resumes in onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    // Share builds plain text from describeTrack; a missing playlist or item shows
                    // an error toast and nothing is shared.
                    int errorMessage = 0;
                    do
                    {
                        if (playlist == null)
                        {
                            errorMessage = R.string.error_no_playlist;
                            break;
                        }
                        AudioItem audio = playlist.getItem(index);
                        if (audio == null)
                        {
                            errorMessage = R.string.error_could_not_get_selected_item;
                            break;
                        }
                        String description = describeTrack(audio);
                        // Falls back to the listening_to text around the app's name when the
                        // description is empty.
                        if (description.length() == 0)
                        {
                            description = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, podcastId));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                        shareIntent = intent;
                    } while(false);

                    if (errorMessage != 0)
                    {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Storing pendingTrack before showDialog(3) matters: onPrepareDialog reads it to start
            // the metadata fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and play: the download is started with a PendingIntent that plays this
            // index, so playback begins when the file is ready. Non-downloadable items and streams
            // are skipped.
            case 11: {
                if (playlist == null)
                {
                    break;
                }

                AudioItem track = null;
                if (playlist != null)
                {
                    track = playlist.getItem(index);
                }

                do
                {
                    if (track == null ||
                                !track.isDownloadable() ||
                                track.sourceType.isStream())
                    {
                        break;
                    }

                    // A fresh request code per track keeps each play PendingIntent separate.
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = pendingPlayIntent(this, playlist, index, track.title, requestCode);
                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
                    // starts the service with the URL, autoplay true and the PendingIntent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(track.url, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent cacheServiceIntent = new Intent(
                                "com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        final String fromUri = "com.mivorio.dev625086.app648218.extra.FROM_URI";
                        cacheServiceIntent.putExtra(fromUri, track.url);
                        final String autoPlay = "com.mivorio.dev625086.app648218.extra.AUTOPLAY";
                        cacheServiceIntent.putExtra(autoPlay, true);

                        final String pendingExtra = "com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT";
                        cacheServiceIntent.putExtra(pendingExtra, pendingIntent);
                        startService(cacheServiceIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Analytics receives fixed category, action and label strings.
                    Analytics.trackEvent("Podcast", "Play", "Podcast24418");
                } while (false);

                break;
            }
            // Play and stream (case 14) both go through playTrack.
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24418");
                break;
            }
            // Download only: same checks as case 11, but no play intent is attached and autoplay
            // is false.
            case 12: {
                if (playlist == null)
                {
                    break;
                }

                Intent cacheServiceIntent;
                AudioItem currentTrack = playlist.getItem(index);
                if (currentTrack == null ||
                        !currentTrack.isDownloadable() ||
                        currentTrack.sourceType.isStream())
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.download(currentTrack.url, false);
                }
                else
                {
                    cacheServiceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    final String fromUri = "com.mivorio.dev625086.app648218.extra.FROM_URI";
                    cacheServiceIntent.putExtra(fromUri, currentTrack.url);
                    final String autoPlay = "com.mivorio.dev625086.app648218.extra.AUTOPLAY";
                    cacheServiceIntent.putExtra(autoPlay, false);
                    startService(cacheServiceIntent);
                }
                break;
            }
            case 14:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24418");
                break;
            }
            // Cancel needs both a playlist and a bound cache service; otherwise nothing happens.
            case 13:
            {
                if (playlist == null || audioCacheService == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                do
                {
                    if (audioItem == null)
                    {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.url);
                } while (false);

                break;
            }
            // Pause is sent only if the row is the active index of the playlist the service is
            // playing, so a stale menu for another row does nothing.
            case 16:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }

                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isActiveIndex(index);

                if (isPlaying)
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Stop follows the same rule as pause.
            case 17:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }

                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isActiveIndex(index);

                if (isPlaying)
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Rewind on the active row seeks the service to 0 and clears the saved progress; on
            // any other row it only clears the saved progress. The list is redrawn when either
            // happened.
            case 18:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }
                boolean updateNow = false;

                do
                {
                    updateNow = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(index);
                    if (updateNow)
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        break;
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        updateNow = true;
                    }

                } while (false);

                if (updateNow)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            // Delete goes directly to a bound cache service, or through a DELETE intent that
            // starts it.
            case 19:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem currentTrack = null;
                if (playlist != null)
                {
                    currentTrack = playlist.getItem(index);
                }

                do
                {
                    if (currentTrack == null)
                    {
                        break;
                    }

                    if (audioCacheService == null)
                    {
                        Intent cacheServiceIntent =
                                new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        final String fromUri = "com.mivorio.dev625086.app648218.extra.FROM_URI";
                        cacheServiceIntent.putExtra(fromUri, currentTrack.url);
                        startService(cacheServiceIntent);
                    }
                    else
                    {
                        audioCacheService.deleteCachedFile(currentTrack.url);
                    }
                } while (false);
                break;
            }
            default:
                // Unknown group ids go to super, which decides what it returns.
                return super.onContextItemSelected(item);
        }

        // Every handled action reports true, even when its checks found nothing to do.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast24418_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Needed before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24418_activity_title);

        // recyclerView is set here and used unchecked by the adapter code in other methods, so it
        // must stay first.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept if already set; only the -1 default is replaced.
        if (podcastId == -1) {
            podcastId = AppUtils.getAppThemeId(this);
        }

        boolean readJustNow = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // The key must stay the same in onSaveInstanceState, which writes it.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = savedState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was running before recreation.
            if (pendingTrack != null)
            {
                readJustNow = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                showTitle(statusText);
            }
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The fromNotification value is read but not used.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // If the manager is already loading, no new request is sent; only a brand new instance
        // computes the resource flags, since a recreated one has them from saved state.
        if (Podcast24418_PlaylistManager.isLoading(this))
        {
            // New activity instance
            if (savedState == null)
            {
                playlistExpandable = Playlist.hasResources(
                        this,
                        R.array.Podcast24418_track_types,
                        R.array.Podcast24418_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its progress indicator back.
            if (Podcast24418_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            playlistExpandable = Playlist.hasResources(
                        this,
                        R.array.Podcast24418_track_types,
                        R.array.Podcast24418_track_files
                );
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long timeout = 0;
                // A showing dialog or a restored fetch makes the maximum age 0; otherwise it is
                // 86,400,000 ms.
                if (!showingTrackInfo && !readJustNow)
                {
                    // Times are in ms, so this is 24 hours
                    timeout = 60 * 60 * 24 * 1000;
                }
                loadPlaylist(timeout);
            }
            else
            {
                // Static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24418/podcast_playlist_28";
                // The static playlist is built directly from the four arrays and shown at once,
                // since no manager broadcast will come.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Podcast24418_track_files,
                        R.array.Podcast24418_track_titles,
                        R.array.Podcast24418_track_descriptions,
                        R.array.Podcast24418_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24418_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }

        // Volume keys control the music stream on this screen
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
        AdLoader.loadAd(this, layout);

        // Rotation is read from the default display at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // Asks the static ParentChecker whether the "material" parent is reachable.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int version) {
        // -1 means no color, so the last color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        Context context = this;

        switch (id)
        {
            // Dialog 2 is the track info view; OK and cancel both clear showingTrackInfo so a
            // rotation does not reopen it.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(context);
                // Kept in a field because onPrepareDialog refills the same view each time the
                // dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int wh)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            }

            // Dialog 3 is an indeterminate progress dialog shown while metadata loads.
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(context);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so the next
                        // request gets a new one; with no task, cancelling only closes it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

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

        // The share item is always shown as an action with its icon when visible; otherwise it is
        // removed.
        if (shareMenuVisible)
        {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Replays refresh progress requested before the menu existed; without the refresh action
        // the item is removed and refreshItem cleared.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passed to the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onDestroy()
    {
        // Clean up...
        if (metadataTask != null)
        {
            // A task still running after destroy would otherwise deliver into a dead activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        // Dropping the reference stops later callbacks from using a stale service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        Intent intent = null;

        int index;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String description = "";
                // While the service is active, its now-playing text is used, unless it is empty or
                // equal to the no_track string; the current item's URL is appended. Example: "Ep
                // 2" and URL u give listening_to("Ep 2") + " " + u.
                if (audioService != null && audioService.isActive())
                {
                    description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 &&
                            !description.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, description);
                    }
                    else
                    {
                        description = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }
                        description += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to,
                            AppUtils.getAppName(this, podcastId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent2 = new Intent(audioService.getStopAction(),
                            null, Podcast24418.this, audioService.getClass());
                    startService(intent2);
                }
                break;

            // Opens the episode screen for the current index only when the service plays this
            // playlist; returns at once on success, otherwise shows a toast and falls through to
            // the handled return.
            case R.id.goto_current_track:
                do
                {
                    if (playlist == null || audioService == null)
                    {
                        break;
                    }
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                    if (playing && index != -1)
                    {
                        intent = new Intent(this, Podcast24418_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        Podcast24418_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        return true;
                    }
                } while (false);
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved first so restoreScrollPosition returns to the same
                // row after the expanded playlist arrives.
                savePlaybackState();

                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24418");

                break;

            // The playlist is the service's too while it plays this playlist. Without a
            // playlist the item is passed on to super.
            case R.id.shuffle_mode_on:
            {
                // With no playlist, the item is not handled here and goes to super.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // The repeat items use setRepeatMode with no message, so no toast is shown.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            default:
                handled = false;
        }

        // Any item handled here returns true without reaching super.
        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        // Each button is told apart by view id.
        int id = v.getId();
        Intent localIntent = null;
        // Play hands this playlist to the service and starts at its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent startPlay = new Intent(
                        audioService.getPlayAction(),
                        null, Podcast24418.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                final String extra = "com.mivorio.dev625086.app648218.extra.TRACK_INDEX";
                startPlay.putExtra(extra, trackIndex);
                final String playerTypeExtra = "com.mivorio.dev625086.app648218.extra.PLAYER_TYPE";
                startPlay.putExtra(playerTypeExtra, 2);

                startService(startPlay);

                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24418");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent localIntent2 = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                this.startService(localIntent2);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent localIntent2 = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                this.startService(localIntent2);
            }

        } else if (id == R.id.prev) {
            do {
                if (isPlayingThisPlaylist()) {
                    localIntent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    this.startService(localIntent);
                    break;
                }

                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(Podcast24418.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            } while (false);

        } else if (id == R.id.next) {
            do {
                if (isPlayingThisPlaylist()) {
                    localIntent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    this.startService(localIntent);
                    break;
                }

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(Podcast24418.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            } while (false);

        } else if (id == R.id.indicator_shuffle) {

            String message;
            Playlist.ShuffleMode mode = currentShuffleMode();
            // SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            // The playlist is the service's too while it plays this playlist.
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
            // The shared toast shows the new state.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist it starts from
            // OFF, so the first tap gives ONE_TRACK on the service alone.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Receiver for broadcast intents
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service plays this playlist.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName =
                        intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so play and pause marks move.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates reach the seek bar and elapsed time only while a seek bar
                // reference is held.
                if (seekBar != null)
                {
                    final int position =
                            intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                    {
                        currentTimeView =  (TextView)
                                findViewById(R.id.time_current);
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
                String message;
                message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                // An error message replaces the screen title.
                if (message != null)
                {
                    showTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A status change redraws the list.
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = "com.mivorio.dev625086.app648218.extra.FROM_URI";
                String spec = intent.getStringExtra(fromUri);
                // indexOf is called for the downloaded URL; its result is not used.
                if (spec != null && spec.length() > 0 && playlist != null)
                {
                    playlist.indexOf(spec);
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
            {
                do
                {
                    String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                    if (url == null || url.length() <= 0)
                    {
                        break;
                    }
                    // A deletion toast is shown only for URLs that belong to this playlist.
                    if (playlist == null || playlist.indexOf(url) == -1)
                    {
                        break;
                    }
                    Toast.makeText(Podcast24418.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                } while (false);
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
            {
                do
                {
                    String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                    if (fileName == null)
                    {
                        break;
                    }
                    // Only the two cache files this screen uses trigger a new sync and a redraw.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast24418_cache.dat"))
                    {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } while (false);
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing to do...
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
            {
                String message;
                message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                // Empty messages are not shown.
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast24418.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time, repeating every second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Both the service and a seek bar are needed; otherwise no update and no rescheduling.
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }
            int position = audioService.getCurrentPosition();
            // -1 means no position; the bar is still set to it and the time shows "0:00".
            if (position != -1)
            {
                seekBar.setProgress(position);

                if (currentTimeView == null)
                {
                    currentTimeView =  (TextView)
                            findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            }
            else
            {
                seekBar.setProgress(position);

                if (currentTimeView == null)
                {
                    currentTimeView =  (TextView)
                            findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText("0:00");
                }
            }

            // Posted on the seek bar's own handler every 1000 ms, and only while the service is
            // playing, so it stops once playback pauses or ends.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows or hides the elapsed time view, then flips the flag for the next
                // tick.
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving in onPause keeps the list position and state even if the process is killed while
        // stopped.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView text;
        if (id == 2)
        {
            // Dialog 2 is filled only when it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            String content;
            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null)
            {
                // An empty title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    content = trackInfoTitle;
                }
                else
                {
                    content = getString(R.string.track_has_no_title);
                }
                text.setText(content);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            view = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when the field has text
            // and all set to GONE otherwise; the same pattern repeats for album, year, stream info
            // and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            view = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            view = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            view = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            view = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position once the layout has been done.
                    ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        final ScrollView s = scroll;
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                s.scrollTo(0, trackInfoScrollY);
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
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

        }
        else if (id == 3)
        {
            AudioItem audioItem;
            audioItem = pendingTrack;
            // With nothing pending, such as after a rotation restored no item, an error runnable
            // is posted and no task starts.
            if (audioItem == null)
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Podcast24418TrackInfoErrorRunnable(this));
                }
                return;
            }

            // Streams not seen as new show the dialog at once with empty stream info; new ones
            // start a RemoteTrackInfoTask on the URL.
            if (audioItem.sourceType.isStream())
            {
                if (!isNewHtml(audioItem.url))
                {
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                pendingTrack = audioItem;
                Podcast24418StreamInfoListener listener = new Podcast24418StreamInfoListener(this, audioItem);

                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{audioItem.url});
            }
            else
            {
                pendingTrack = audioItem;
                Podcast24418TrackInfoResultCallback listener = new Podcast24418TrackInfoResultCallback(this, audioItem);

                AudioItem currentItem = audioItem;
                // Assets are opened through the AssetManager, prefixed by the playlist's asset
                // folder when set. Example: assetDir "audio" and url "ep1.mp3" open
                // "audio/ep1.mp3".
                if (audioItem.isLocalAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try
                    {
                        String path =
                                currentItem.url;
                        String folder = playlist != null ? playlist.assetDir : null;
                        if (folder != null && !"".equals(folder))
                        {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor assetFd =
                                getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{assetFd});
                    }
                    catch (IOException ex)
                    {
                        // On an open failure the fetch state is cleared and a runnable that shows
                        // the dialog for the item is posted instead.
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;

                        if (uiHandler == null)
                        {
                            return;
                        }
                        uiHandler.post(new Podcast24418ShowTrackInfoRunnable(this, currentItem));
                    }
                }
                else
                {
                    // Any other item is read remotely by URL.
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{audioItem.url});
                }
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
            // Same condition as the go-to-current-track handler, so the item shows only when that
            // handler would open an episode.
            if (playlist != null && audioService != null)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playing && index != -1)
                {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onRequestPermissionsResult(int activity,
                                           String permission[],
                                           int result[])
    {
        int index = -1;
        switch (activity)
        {
            // The request code is the ringtone type code; on a grant the pending index is used, on
            // a refusal nothing happens.
            case 1:
                index = pendingIndex;
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                index = pendingIndex;
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                index = pendingIndex;
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(activity, permission, result);
                break;
        }
        // Cleared for every request code, including those passed to super.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only the JSON-backed playlist is checked: EXPANDED status expands it again, SAVED
        // reloads with a 24-hour maximum age, other statuses do nothing.
        if (playlistExpandable)
        {
            AdLoader.reload();

            PlaylistStatus status = Podcast24418_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Default play mode is re-read from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        do
        {
            // Started guards against binding again before the connection callback sets Bound.
            if (!audioServiceBound && !audioServiceStarted)
            {
                audioServiceStarted = true;
                // Only bound here, not started; playTrack starts it when a track is played.
                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, Podcast24418.this, AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                break;
            }


        } while (false);

        do
        {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT asks the system to treat it as important to this client.
            if (!cacheServiceBound && !cacheServiceStarted)
            {
                Intent intent = null;
                cacheServiceStarted = true;
                intent = new Intent(
                        "com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                break;
            }

            // When already bound, the two cache files are switched and merged again, as in the
            // connection callback.
            if (cacheServiceBound && audioCacheService != null)
            {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24418_cache.dat");
            }
        } while (false);


        // Each receiver is created and registered once; onStop unregisters and nulls it, so starts
        // and stops stay paired.
        if (audioCacheReceiver == null)
        {
            IntentFilter filterCache = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filterCache.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filterCache.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filterCache.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filterCache.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filterCache.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filterCache.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filterCache.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, filterCache);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filterAudio = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filterAudio.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudio.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filterAudio.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filterAudio.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filterAudio.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filterAudio);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filterRingtone = new IntentFilter(
                    "com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filterRingtone.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filterPlaylistManager = new IntentFilter(
                    "com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistManager.addAction("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistManager.addAction("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistManager.addAction("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistManager.addAction("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.ERROR");
            filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filterPlaylistManager);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays one matching the old list.
                boolean wasPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The loaded playlist is read from the manager's static current playlist, not from
                // the broadcast.
                Playlist temp = Podcast24418_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;

                    // Repeat is reset to OFF on every load while shuffle is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    // Saved right after loading; the expanded branch below does not save, since
                    // refreshPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                do
                {
                    boolean wasPlaying =
                            audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                    Playlist p = Podcast24418_PlaylistManager.getCurrentPlaylist();
                    if (p == null)
                    {
                        break;
                    }

                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }


                    supportInvalidateOptionsMenu();
                } while (false);

                // Progress is hidden even when the manager had no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do...
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus manageStatus = PlaylistStatus.valueOf(status);
                    switch (manageStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running fetch is saved, so onCreate can tell one was in progress.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped when the manager is already saving, and for static playlists.
        if (playlistExpandable && !Podcast24418_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter drops its cache source before the service reference is cleared below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource((CacheSource) null);
        }

        // Asked before the field is nulled so the current service is passed.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Also clears progressPending so a stale request is not replayed.
        hideRefreshProgress();
    }

    /**
     * Brings the cache status of each playlist item in line with the files on
     * disk and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;
            // onStop may clear the field on the main thread while this runs, so the service is
            // read once and that reference is used throughout.
            final AudioCacheService audioCacheService = Podcast24418.this.audioCacheService;

            // Nothing is done without both a playlist and a cache service.
            if (playlist != null && audioCacheService != null)
            {
                // Readable storage lets flagged files stay trusted; writable storage lets queued
                // downloads start.
                boolean cacheAllowed = StorageUtils.isExternalStorageReadable();
                boolean autoCacheAllowed = StorageUtils.isExternalStorageWritable();

                if (audioService != null)
                {
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // Off this playlist, AudioItem.empty() is used as the current item.
                    AudioItem currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.url;
                        // True if this is the item whose status the audio player is showing
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (audioCacheService.isInCache(url))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            // Flagged entries lose the flag when storage is unreadable or the file
                            // is gone; unflagged DOWNLOADED entries gain the flag if the file
                            // exists, or drop to NONE.
                            if (cacheItem.flagged)
                            {
                                if (!(cacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName)))
                                {
                                    audioCacheService.setFileFlag(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (cacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setFileFlag(url, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items are downloaded only when storage is writable and the
                            // item is downloadable and not a stream.
                            if (autoCacheAllowed && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isDownloadable() &&
                                        !item.sourceType.isStream())
                                {
                                    audioCacheService.download(item.url, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentItem))
                            {
                                audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                modified = true;
                            }
                        }

                        // The rest applies only to the service's current item: its status follows
                        // the live service, STREAMING or PLAYING while playing and PAUSED while
                        // paused.
                        if (!isCurrentPlaylist || !isCurrentItem)
                        {
                            continue;
                        }

                        if (audioService.isPlaying())
                        {
                            audioCacheService.setStatus(
                                    url,
                                    audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING
                            );
                            modified = true;
                        }
                        else if (audioService.isPaused())
                        {
                            audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                            modified = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file flag checks run, and rows that needed
                    // no change skip setting modified.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.url;
                        if (audioCacheService.isInCache(url))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged)
                            {
                                if (cacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    continue;
                                }
                                audioCacheService.setFileFlag(url, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setFileFlag(url, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            // Returned as a Boolean for onPostExecute.
            return modified;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean flag = (Boolean)result;
            // A cancelled task or a pass that changed nothing does not redraw the list.
            if (isCancelled() || !flag.booleanValue())
            {
                return;
            }
            if (recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24418TrackInfoResultCallback, Podcast24418ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearTrackInfo()
    {
        metadataTask = null;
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
