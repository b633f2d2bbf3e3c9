/*
 * Runs audio playback as an Android service. Start intents arrive in onStartCommand and are
 * dispatched on their action string, and they drive a MediaPlayerWrapper through prepareMedia, the
 * MediaPlayer callbacks and applyFocusAndStart. The service keeps one PlaybackState in state,
 * copies it into the playlist and the cache service in setState, and announces state, track index,
 * position, now-playing text and errors over LocalBroadcastManager. Items with a local location
 * get their now-playing text from RemoteTrackInfoTask and StreamLookupTask, whose callbacks
 * reschedule themselves on handler with Wi-Fi or mobile delays and retry limits. A play intent
 * naming a playlist that is not loaded sends the caller's load PendingIntent and parks the intent
 * until PlaylistManagerReceiver or the cache service connection replays it.
 */
package com.mivorio.dev625086.app648218;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

/**
 * Acts as the player's completion, error, info, prepared and seek listener and as the
 * AudioFocusListener, so every playback and focus event lands on this one instance and works on
 * its fields.
 */
public class AudioService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, AudioFocusListener {

    //Broadcast actions
    private static final String ACTION_STATE_CHANGED="com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED";
    private static final String ACTION_TRACK_CHANGED="com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED";
    private static final String ACTION_POSITION_CHANGED="com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED="com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Sent by broadcastError with EXTRA_ERROR_MESSAGE, after stopWithError has already stopped
     * playback and released the player.
     */
    private static final String ACTION_ERROR="com.mivorio.dev625086.app648218.broadcast.ERROR";

    //Intent actions
    private static final String ACTION_PLAY ="com.mivorio.dev625086.app648218.audio.action.PLAY";
    private static final String ACTION_PAUSE ="com.mivorio.dev625086.app648218.audio.action.PAUSE";
    private static final String ACTION_STOP ="com.mivorio.dev625086.app648218.audio.action.STOP";
    private static final String ACTION_SKIP ="com.mivorio.dev625086.app648218.audio.action.SKIP";
    private static final String ACTION_REWIND ="com.mivorio.dev625086.app648218.audio.action.REWIND";
    private static final String ACTION_URL ="com.mivorio.dev625086.app648218.audio.action.URL";
    private static final String ACTION_START = "com.mivorio.dev625086.app648218.audio.action.START";
    /**
     * Handled by pauseIfPlaying, which acts only on Playing and Preparing; unlike ACTION_PAUSE it
     * never prepares a stopped item.
     */
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev625086.app648218.audio.action.PAUSE_IF_PLAYING";
    /**
     * Resumes only when the service is paused and the intent's EXTRA_AUDIO_ITEM equals the current
     * item; any other case is ignored by handlePlayIfPaused.
     */
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev625086.app648218.audio.action.PLAY_IF_PAUSED";

    //Intent extras. Some are also used as broadcast extras
    private static final String EXTRA_FILE = "com.mivorio.dev625086.app648218.extra.FILE";
    /**
     * Start position in milliseconds for a play intent. Whether the extra is present, not its
     * value, decides if pendingSeekPosition is replaced.
     */
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev625086.app648218.extra.SEEK_TO";
    private static final String EXTRA_TITLE = "com.mivorio.dev625086.app648218.extra.TITLE";
    private static final String EXTRA_DESCRIPTION = "com.mivorio.dev625086.app648218.extra.DESCRIPTION";
    /**
     * Carries the requested index in a play intent, read with -1 as the default, and the index in
     * ACTION_TRACK_CHANGED broadcasts, where playUrl sends -2.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev625086.app648218.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev625086.app648218.extra.SEEK_POSITION";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev625086.app648218.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev625086.app648218.extra.CURRENT_ITEM";
    private static final String EXTRA_STATE = "com.mivorio.dev625086.app648218.extra.STATE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE";
    /**
     * Prefix that PlaylistManagerReceiver requires on every action it handles, and that
     * handlePlayIntent prepends to the broadcast names it registers for.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev625086.app648218.extra.AUDIO_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev625086.app648218.extra.NOW_PLAYING_TEXT";
    /**
     * When true, a pause request on a stopped service does nothing instead of preparing the
     * playlist's current item in the Paused state; the becoming-noisy receiver sets it.
     */
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.mivorio.dev625086.app648218.extra.IGNORE_PAUSE_IF_STOPPED";

    /**
     * Int values for audioFocusState: FOCUSED after a granted request, DUCKED while onDuckChanged
     * reports ducking, NORMAL when not ducked or after focus is abandoned. applyFocusAndStart
     * pauses a playing player in NORMAL.
     */
    static final class AudioFocusState {
        public static final int NORMAL = 1;
        public static final int DUCKED = 2;
        public static final int FOCUSED = 3;

        protected AudioFocusState() {
        }
    }

    /**
     * Service-level state held in state. It can differ from the wrapper's own status, for example
     * Paused while the player is still preparing, which onPrepared checks so that it does not
     * start playback.
     */
    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused,
    }

    /**
     * Left and right volume that applyFocusAndStart applies while ducked; full volume there is
     * 1.0.
     */
    private final float DUCK_VOLUME = 0.1f;

    private final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * Stream lookup retry limits. retryCount counts consecutive failed lookups in
     * streamLookupCallback, and no further lookup is posted or started once it reaches 3 on Wi-Fi
     * or 9 otherwise.
     */
    private static int maxRetriesWifi = 3;
    private static int maxRetriesMobile = 9;

    /**
     * Delay before the next lookup after a lookup that found a URL. streamLookupCallback raises
     * anything below 10000 ms to 10000, so Wi-Fi waits 20 s and mobile 10 s.
     */
    private static long wifiRetryDelayMs = 20000L;
    /**
     * Delay after a failed lookup (an empty or 'unspecified' URL), capped at 60000 ms: Wi-Fi waits
     * 60 s and, through mobileMaxDelayMs, mobile waits 30 s.
     */
    private static long wifiMaxDelayMs = 60000L;

    private static long mobileRetryDelayMs = 10000L;
    private static long mobileMaxDelayMs = 30000L;

    /**
     * Used only as the delay before urlLoadCallback reloads stream info for the same URL after
     * receiving a now-playing value: 15000 ms on Wi-Fi, 10000 ms on mobile.
     */
    private static long wifiPrepareTimeoutMs = 15000L;
    private static long mobilePrepareTimeoutMs = 10000L;

    /**
     * Process-wide map from playlist id to Playlist. cachePlaylist fills it and getCachedPlaylist
     * reads it when a PLAYLIST_LOADED broadcast arrives; it stays null until the first playlist
     * with an id is cached.
     */
    private static Map<String, Playlist> playlistCache;

    /**
     * Registered on the application context in onCreate. It sends the noisy event through
     * onStartCommand as a pause intent with EXTRA_IGNORE_PAUSE_IF_STOPPED, so a stopped service is
     * not made to prepare an item.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);
                pauseIntent.putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    //Id of the playlist the current item was last taken from.
    private String lastPlaylistId;

    /**
     * Active playlist. setPlaylist replaces it and copies state into it, and setState keeps its
     * playbackState in step afterwards.
     */
    protected Playlist playlist;
    /**
     * Last index sent in ACTION_TRACK_CHANGED. setTrackIndex and notifyTrackIndexChanged broadcast
     * only when the new index differs from it.
     */
    int lastTrackIndex;
    /**
     * Created lazily by initPlayer and set back to null only by releasePlayer(true), so every use
     * checks it for null first.
     */
    protected MediaPlayerWrapper player;
    /**
     * Item being played. It is rebuilt through AudioItem.Builder whenever now-playing text, a
     * server message or track info arrives, because the title field carries that text.
     */
    private AudioItem currentItem;

    /**
     * Set when applyFocusAndStart pauses a playing player in the NORMAL focus state.
     * onAudioFocusGained then restarts a Paused player, and the next start in applyFocusAndStart
     * clears it and restores Playing.
     */
    private boolean resumeOnFocus;


    /**
     * Set when the next prepared track should be announced with a ticker notification.
     */
    private boolean showNotificationOnPrepare;

    /**
     * Set from EXTRA_PLAYER_TYPE. The value 2 enables the cache service, adds TRACK_INDEX to
     * notification intents and leaves the artist out of the now-playing text.
     */
    int playerType;

    protected PlaybackState state = PlaybackState.Stopped;
    protected int audioFocusState = AudioFocusState.NORMAL;

    protected AudioFocusHelper audioFocusHelper = null;
    protected AudioAttributes audioAttributes = null;
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * Not reference-counted, so a single release drops it however many times prepareMedia acquired
     * it.
     */
    private WifiManager.WifiLock wifiLock;
    private boolean needsWifiLock; // Do we need the wifi lock for streaming purposes?

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private boolean cacheEnabled;
    private AudioCacheService cacheService;

    /**
     * Play intent parked while its playlist loads or the cache service binds.
     * PlaylistManagerReceiver or cacheConnection replays and clears it; PLAYLIST_NOT_LOADED and
     * ERROR broadcasts drop it.
     */
    private Intent pendingIntent;
    private PlaylistManagerReceiver playlistReceiver;
    private String playlistManagerPrefix;
    private LocalBroadcastManager broadcastManager;

    /**
     * loadSource does not start a new RemoteTrackInfoTask while this one is loading the same URL.
     */
    private RemoteTrackInfoTask urlLoadTask;
    private TrackInfoTask fileInfoTask;
    private StreamLookupTask streamLookupTask;
    /**
     * URL of the last lookup; lookupStream resets retryCount when a different URL arrives.
     */
    private String lastUrl;
    private int retryCount;
    /**
     * URL handed to the player by the running prepareMedia, cleared in onPrepared. It is compared,
     * normalized, with currentItem.url so that a prepare already under way is not restarted.
     */
    private String preparingUrl;
    /**
     * URL the player finished preparing and started. It stays empty when onPrepared ran in Paused,
     * so resumeCurrentItem does not count that item as prepared.
     */
    private String preparedUrl;

    /**
     * Delayed loadSource scheduled by urlLoadCallback. cancelRetry removes it, and each new stream
     * info result calls cancelRetry before scheduling, so at most one is pending.
     */
    Runnable retryRunnable;
    /**
     * Delayed lookupStream posted by postDelayedUrl. Each post overwrites the field, so
     * streamLookupCallback cancels the old one first to keep it removable.
     */
    private Runnable delayedUrlRunnable;

    /**
     * Set after a prepare threw IllegalStateException and one retry was scheduled; a second such
     * failure in a row stops with an error and clears it.
     */
    private boolean prepareRetried;
    /**
     * Set after onError scheduled one retry of a failing prepare. The next error during a prepare
     * clears it and falls through to stopWithError.
     */
    private boolean errorHandled;

    /**
     * URL whose RemoteTrackInfoTask reported error code -3 or -1. isAllowedUrl rejects it, so
     * loadSource sends that URL straight to lookupStream.
     */
    private volatile String blockedUrl;

    /**
     * Bound to the looper of the thread that constructs the service, so every delayed retry and
     * lookup runs on that thread.
     */
    final Handler handler = new Handler();

    /**
     * Requested position in ms not yet applied, -1 when none. applyFocusAndStart seeks to it and
     * resets it, and getCurrentPosition reports it in the meantime.
     */
    private int pendingSeekPosition = -1;
    /**
     * Target of a seek issued by applyFocusAndStart, reported by getCurrentPosition until
     * onSeekComplete sets it back to -1.
     */
    private int seekingPosition = -1;

    /**
     * Handles stream info for a local item. A non-empty now-playing value replaces the title and
     * schedules a reload of the same URL; missing info hands the URL to lookupStream.
     */
    private RemoteTrackInfoTask.Listener urlLoadCallback = new RemoteTrackInfoTask.Listener() {

        @Override
        public final void onStreamInfo(StreamInfo info) {
            // Drops a reload scheduled by an earlier result, so only the one set below can remain.
            cancelRetry();
            if (info != null && info != StreamInfo.empty()) {
                String url = info.getNowPlaying();
                if ((url != null) && !"".equals(url)) {
                    // Only a changed value rebuilds the item, the notification and the broadcast;
                    // equal text leaves them untouched but still schedules the reload.
                    boolean urlChanged = (currentItem == null || !url.equals(currentItem.title));
                    if (urlChanged) {
                        //url is actually stored in title field
                        AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                        builder.title = url;
                        currentItem = builder.build();

                        updateNotification(getDisplayTitle());
                        broadcastNowPlayingText();
                    }

                    // Cleared before the reload is scheduled, so loadSource's same-URL check lets
                    // the delayed reload start a new task.
                    urlLoadTask = null;
                    if (isAllowedUrl(currentItem.url)) {
                        long delay = NetworkUtils.isOnWifi(AudioService.this) ? wifiPrepareTimeoutMs : mobilePrepareTimeoutMs;
                        final String itemUrl = currentItem.url;
                        if (itemUrl != null && delay > 0L && isAllowedUrl(itemUrl)) {
                            // reload the stream info after a delay
                            retryRunnable = new Runnable() {
                                @Override
                                public final void run() {
                                    loadSource(itemUrl);
                                }
                            };
                            handler.postDelayed(retryRunnable, delay);
                        }
                    }
                    return;
                }
            }

            // Reached on null or empty info or an empty now-playing value. It falls back to a
            // stream lookup for the URL this task was loading, and does nothing if the task was
            // already cleared.
            if (urlLoadTask != null) {
                lookupStream(urlLoadTask.getUrl());
                urlLoadTask = null;
            }
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Codes -3 and -1 block the URL for later loadSource calls and drop the scheduled
            // reload; any other code changes nothing.
            if (errorCode == -3 || errorCode == -1) {
                blockedUrl = url;
                cancelRetry();
            }
        }
    };

    /**
     * Handles a lookup result. A usable URL becomes the title and resets retryCount; an empty or
     * 'unspecified' one counts a retry and lengthens the delay. Either way the next lookup of the
     * item's URL is posted while retries remain.
     */
    private StreamLookupTask.StreamLookupListener streamLookupCallback = new StreamLookupTask.StreamLookupListener() {

        @Override
        public final void onResult(String url, String errorMessage) {
            final boolean isOnWifi = NetworkUtils.isOnWifi(AudioService.this);

            long retryDelay = (isOnWifi ? wifiRetryDelayMs : mobileRetryDelayMs);
            // Floor of 10 s. With the defaults the Wi-Fi delay stays 20000 ms and the mobile delay
            // 10000 ms.
            if (retryDelay < 10000) retryDelay = 10000;

            // if stream url is empty or 'unspecified', display this message
            if (url == null || "".equals(url) || "unspecified".equalsIgnoreCase(url)) {
                // if there is an error from the server, display it
                if (errorMessage != null && !"".equals(errorMessage) && !"unspecified".equalsIgnoreCase(errorMessage)) {
                    // A server message replaces the title only when it differs from the current
                    // title, as a found URL does below.
                    boolean peUpdated = (currentItem == null || !errorMessage.equals(currentItem.title));
                    if (peUpdated) {
                        AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                        builder.title = errorMessage;
                        currentItem = builder.build();

                        updateNotification(getDisplayTitle());
                        broadcastNowPlayingText();
                    }
                }
                // Counts consecutive failures only; a found URL sets it back to 0 in the other
                // branch.
                retryCount++;

                retryDelay = (isOnWifi ? wifiMaxDelayMs : mobileMaxDelayMs);
                // Cap of 60 s. With the defaults Wi-Fi gives 60000 ms and mobile 30000 ms, both
                // within the cap.
                if (retryDelay > 60000) retryDelay = 60000;
            } else {
                boolean urlChanged = (currentItem == null || !url.equals(currentItem.title));
                if (urlChanged) {
                    //url is actually stored in title field
                    AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                    builder.title = url;
                    currentItem = builder.build();

                    updateNotification(getDisplayTitle());
                    broadcastNowPlayingText();
                }

                retryCount = 0;
            }

            // Removes any lookup already posted, so only the one posted below can run.
            cancelDelayedUrl();

            int maxRetries = isOnWifi ? maxRetriesWifi : maxRetriesMobile;
            // Example on Wi-Fi: after the third failure in a row retryCount is 3, which is not
            // below 3, so nothing more is posted until lookupStream sees a different URL.
            if (retryCount < maxRetries) {
                postDelayedUrl(currentItem.url, retryDelay);
            }

            // Cleared last, so the next lookupStream call starts a fresh task; retryCount carries
            // over when that call uses the same URL as lastUrl.
            streamLookupTask = null;
        }
    };

    /**
     * Retries preparing the current item.
     */
    private Runnable prepareRetryRunnable = new Runnable() {
        @Override
        public final void run() {
            // prepareMedia gets past its already-preparing check here because the scheduler either
            // set errorHandled or prepareRetried or moved state out of Preparing.
            prepareMedia();
        }
    };

    /**
     * Returns AudioItem.empty() rather than null when nothing is loaded.
     */
    public final AudioItem getCurrentItem() {
        return (currentItem != null ? currentItem : AudioItem.empty());
    }

    /**
     * Reports a requested position ahead of the player's own: a pending seek first, then a seek in
     * flight, otherwise the player position, or -1 without a player.
     */
    public final int getCurrentPosition() {
        if (pendingSeekPosition >= 0) {
            return pendingSeekPosition;
        }
        if (seekingPosition >= 0) {
            return seekingPosition;
        }
        return (player != null ? player.getCurrentPosition() : -1);
    }

    public final boolean isPlaying() {
        return (player != null ? player.isPlaying() : false);
    }

    /**
     * Reads the wrapper's own status rather than state; resumeCurrentItem requires both to say
     * paused before it resumes.
     */
    public final boolean isPaused() {
        return player != null && player.status == MediaPlayerWrapper.PlayerStatus.PAUSED;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True only for Playing and Paused.
     */
    public final boolean isActive() {
        return state != PlaybackState.Stopped && state != PlaybackState.Preparing;
    }

    public final boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public final boolean isCompleted() {
        return player != null && player.isCompleted();
    }

    /**
     * Returns -1 unless state is Playing or Paused, 0 when the wrapper refuses GET_DURATION,
     * otherwise the MediaPlayer duration in ms.
     */
    public final int getDuration() {
        int resultInt = -1;
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            MediaPlayerWrapper wrapper = player;
            wrapper.setCommand(MediaPlayerWrapper.PlayerCommand.GET_DURATION);
            if (wrapper.canExecute(MediaPlayerWrapper.PlayerCommand.GET_DURATION)) {
                return wrapper.mediaPlayer.getDuration();
            }

            resultInt = 0;
        }

        return resultInt;
    }

    /**
     * The current item plays from its URL over the network.
     */
    public final boolean isStreaming() {
        return player != null && player.isRemote();
    }

    /**
     * The current item plays from its downloaded copy in the cache: the player holds a path other
     * than the item's URL.
     */
    public final boolean isPlayingFromCache() {
        return player != null && currentItem != null && player.getUrl() != null
                && !player.getUrl().equals(currentItem.url);
    }

    /**
     * true: the playlist plays on into the next track when one ends (PlayMode.AUTOMATIC). false:
     * playback stops after each track (PlayMode.MANUAL).
     */
    public final void setAutoAdvance(boolean autoAdvance) {
        if (playlist != null) {
            playlist.playMode = autoAdvance ? Playlist.PlayMode.AUTOMATIC : Playlist.PlayMode.MANUAL;
        }
    }

    /**
     * SEQUENTIAL when no playlist is set.
     */
    public final Playlist.ShuffleMode getPlayOrder() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public final PlaybackState getState() {
        return state;
    }

    /**
     * Registered through LocalBroadcastManager by handlePlayIntent for the prefix of a pending
     * playlist load. LOADED with a parked intent, NOT_LOADED and ERROR unregister it at the end;
     * EXPANDED, SAVED and unknown actions return early and keep it registered.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // unregisterPlaylistReceiver clears the prefix, so a broadcast still in flight after
            // that is ignored.
            if (playlistManagerPrefix == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null || !action.startsWith(playlistManagerPrefix)) {
                return;
            }

            if (action.endsWith("broadcast.PLAYLIST_LOADED")) {
                // A load result without a parked play intent is ignored, and the receiver stays
                // registered.
                if (pendingIntent == null) {
                    return;
                }
                String playlistId = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID");
                if (playlistId != null) {
                    // Takes the playlist from the static cache; nothing is set when the id was
                    // never cached, and the parked intent is still handled below.
                    Playlist playlist = getCachedPlaylist(playlistId);
                    if (playlist != null) {
                        setPlaylist(playlist);
                    }
                }
                // While the cache service is starting but not yet bound, the intent stays parked;
                // cacheConnection replays it once bound, provided its playlist id matches the
                // current playlist.
                if (cacheBound || !cacheStarting) {
                    handlePlayIntent(pendingIntent);
                    pendingIntent = null;
                }

            } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                pendingIntent = null;
            } else if (action.endsWith("broadcast.PLAYLIST_EXPANDED")
                    || action.endsWith("broadcast.PLAYLIST_SAVED")) {
                return;
            } else if (action.endsWith("broadcast.ERROR")) {
                String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        case ERROR_EXPANDING:
                        default:
                            break;
                    }
                }

                // Any error drops the parked play intent.
                pendingIntent = null;
            } else {
                return;
            }

            // Reached only for PLAYLIST_LOADED with a parked intent, PLAYLIST_NOT_LOADED and
            // ERROR.
            unregisterPlaylistReceiver();
        }
    }

    /**
     * Restarts when the state is Playing, or when losing focus paused playback. Any other Paused
     * state is left as is.
     */
    @Override
    public final void onAudioFocusGained() {
        audioFocusState = AudioFocusState.FOCUSED;
        // resumeOnFocus tells a pause caused by losing focus apart from one requested by the user,
        // which stays paused.
        if (state == PlaybackState.Playing || (state == PlaybackState.Paused && resumeOnFocus)) {
            applyFocusAndStart();
        }
    }

    @Override
    public final void onDuckChanged(boolean duck) {
        // Only a playing player is touched: applyFocusAndStart then lowers the volume when DUCKED
        // and pauses when NORMAL.
        audioFocusState = duck ? AudioFocusState.DUCKED : AudioFocusState.NORMAL;
        if (player != null && player.isPlaying()) {
            applyFocusAndStart();
        }
    }

    /**
     * Resets the item's cache progress, decides from the playlist's modes whether another track
     * follows, advances, and then either loads the next item with a ticker notification or stops
     * and leaves currentItem at the playlist's new position.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        cancelFileInfoTask();
        cancelUrlTask();

        if (playlist == null) {
            return;
        }

        if (cacheService != null && currentItem != null) {
            cacheService.setProgress(currentItem.url, 0);
        }

        // determine whether another track follows before advancing
        Playlist current = playlist;
        // Computed before advance, so it uses the index of the track that just ended. MANUAL play
        // mode with repeat OFF gives false.
        boolean hasNext = current.playMode == Playlist.PlayMode.AUTOMATIC
                || current.repeatMode != Playlist.RepeatMode.OFF;
        // Example with five items at index 4: with repeat OFF, 4 + 1 >= 5, so hasNext becomes
        // false unless repeat is ALL_TRACKS; with ONE_TRACK the index itself, 4, is below 5, so
        // hasNext keeps its value.
        if (current.index != -1
                && (current.repeatMode == Playlist.RepeatMode.ONE_TRACK ? current.index : current.index + 1)
                >= current.items.size()) {
            hasNext = current.repeatMode == Playlist.RepeatMode.ALL_TRACKS;
        }
        current.advance(Playlist.AdvanceReason.AUTOMATIC);

        if (hasNext) {
            cancelNotification();
            // onPrepared reads this to post the next track with a ticker through startForeground,
            // once.
            showNotificationOnPrepare = true;
            refreshCurrentTrack();
        } else {
            stopPlayback();
            // currentItem follows wherever advance left the playlist, or becomes null at index -1.
            if (playlist.getCurrentIndex() == -1) {
                currentItem = null;
            } else {
                currentItem = playlist.getCurrentItem();
            }
        }
    }

    /**
     * Seeks at once only when the wrapper allows it and state is Playing or Paused; otherwise the
     * position waits in pendingSeekPosition for applyFocusAndStart.
     */
    public final void seekTo(int milliseconds) {
        if (player != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.SEEK_TO)
                && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(milliseconds);
        } else {
            pendingSeekPosition = milliseconds;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A registration failure is swallowed; onDestroy swallows a failing unregister the same
        // way.
        try {
            Context app = getApplicationContext();
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            app.registerReceiver(becomingNoisyReceiver, filter);
        } catch (Exception ignored) {
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The lock is created once per service instance and reused by every prepareMedia.
        WifiManager wm = (WifiManager) (getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-AudioService");
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, notifications built with NOTIFICATION_CHANNEL_ID need this channel; low
        // importance, with no lights, vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.status_playing),
                    importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Without a focus helper the state is set to FOCUSED, and requestAudioFocus and
        // abandonAudioFocus then do nothing because both require a helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            audioFocusState = AudioFocusState.FOCUSED;
        }

        if (cacheEnabled) {
            startCacheService();
        }
    }

    /**
     * Tears down the noisy receiver, the cache binding and every scheduled task and runnable, then
     * broadcasts Stopped, releases the player and gives up focus.
     */
    @Override
    public void onDestroy() {
        try {
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ignored) {
        }

        stopCacheService();
        cancelStreamLookup();
        cancelDelayedUrl();
        cancelUrlTask();
        cancelRetry();
        cancelFileInfoTask();

        handler.removeCallbacks(prepareRetryRunnable);

        setState(PlaybackState.Stopped);
        releasePlayer(true);
        abandonAudioFocus();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY means the system does not recreate the
        // service after killing it unless new start intents are pending.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pausePlayback(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (ACTION_SKIP.equals(action)) {
                skipTrack();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_REWIND.equals(action)) {
                rewindTrack();
            } else if (ACTION_URL.equals(action)) {
                handleUrlIntent(intent);
            } else if (ACTION_START.equals(action)) {
                // Sets only the player type and cache mode; no playback starts.
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
                if (playerType != -1) {
                    this.playerType = playerType;
                    setCacheEnabled(playerType == 2);
                }
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                handlePlayIfPaused(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only an error during PREPARE_ASYNC gets a retry; every other error stops playback with a
        // message.
        if (player != null && player.pendingCommand == MediaPlayerWrapper.PlayerCommand.PREPARE_ASYNC) {

            if (!errorHandled) {
                // For a local item whose URL is not blocked, fetched stream info decides the
                // outcome: offline stops, online retries the prepare once after 100 ms, and
                // missing info stops.
                if (isCurrentItemLocal() && isAllowedUrl(currentItem.url)) {
                    RemoteTrackInfoTask.Listener callback = new RemoteTrackInfoTask.Listener() {

                        @Override
                        public final void onStreamInfo(StreamInfo info) {

                            String errorMessage;
                            if (info != null && info != StreamInfo.empty()) {

                                boolean sp = info.online != 0;
                                // An online value of 0 stops with the offline message.
                                if (!sp) {
                                    errorMessage = getString(R.string.shoutcast_stream_offline);
                                    stopWithError(errorMessage);
                                } else if (!errorHandled) {
                                    handler.postDelayed(prepareRetryRunnable, 100);

                                    player.cancel();
                                    state = PlaybackState.Stopped;

                                    errorHandled = true;
                                } else {
                                    errorMessage = getString(R.string.error_accessing_audio_file);
                                    stopWithError(errorMessage);
                                }
                            } else {
                                errorMessage = getString(R.string.error_accessing_audio_file);
                                stopWithError(errorMessage);
                            }

                            urlLoadTask = null;
                        }

                        @Override
                        public final void onError(String url, int errorCode) {
                            if (errorCode == -3 || errorCode == -1) {
                                blockedUrl = url;
                                cancelRetry();
                            }
                        }
                    };

                    urlLoadTask = new RemoteTrackInfoTask(callback);
                    urlLoadTask.execute(currentItem.url);
                    // The final outcome is left to the info callback above.
                    return true;
                }

                // Any other item retries after 10 ms. Cancelling the player and setting Stopped
                // directly let prepareMedia pass its already-preparing check without the side
                // effects of setState.
                handler.postDelayed(prepareRetryRunnable, 10);

                player.cancel();
                state = PlaybackState.Stopped;

                errorHandled = true;
                return true;
            }

            // A second error during a prepare after a retry clears the flag, so the next prepare
            // starts with a fresh retry available.
            errorHandled = false;
            //fall through to the normal error handler
        }

        stopWithError(getString(R.string.error_accessing_audio_file));

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Displays a toast when the media player starts buffering.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Toast.makeText(this, R.string.buffering, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Clearing preparingUrl ends the in-progress prepare that prepareMedia and
        // handlePlayIntent check for; the retry flags are reset for the next item.
        preparingUrl = "";
        errorHandled = false;
        prepareRetried = false;
        // A pause that arrived while preparing leaves the player prepared but not started, removes
        // the notification and keeps preparedUrl empty.
        if (state == PlaybackState.Paused) {
            cancelNotification();
            preparedUrl = "";
        } else {
            setState(PlaybackState.Playing);
            preparedUrl = (currentItem != null ? currentItem.url : "");

            String notificationTitle = getDisplayTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
            // The first prepare after onCompletion re-posts through startForeground with a ticker;
            // later prepares only update the existing notification.
            if (showNotificationOnPrepare) {
                cancelNotification();
                showNotification(notificationTitle, notificationTitle);
                showNotificationOnPrepare = false;
            } else {
                postNotification(notificationTitle);
            }

            applyFocusAndStart();
        }

        broadcastNowPlayingText();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seekingPosition = -1;
    }

    /**
     * Sets up the player for currentItem and starts an asynchronous prepare. Assets are opened
     * from the app's assets, other URLs come from a cached file when one exists or are streamed,
     * and local items also start loading stream info; onPrepared or onError continues.
     */
    final void prepareMedia() {
        notifyTrackIndexChanged();

        // Skips a second prepare of the URL already preparing unless a retry is in progress, so
        // repeated play requests do not restart it.
        if (state == PlaybackState.Preparing && !prepareRetried && !errorHandled
                && isPreparingCurrentTrack() && isPlayerPreparing()) {
            return;
        }

        preparingUrl = "";
        preparedUrl = "";

        if (currentItem != null) {
            // Focus is requested before the URL is checked; stopWithError gives it back on any
            // failure below.
            requestAudioFocus();

            try {
                String url = currentItem.url;
                if (url == null) {
                    stopWithError(getString(R.string.error_current_item_has_no_file));
                    return;
                }

                // Streamed items hold the Wi-Fi lock once the prepare has started; other items
                // release it.
                needsWifiLock = currentItem.isStreamed();

                initPlayer();

                // AudioAttributes are used from Lollipop on; older systems get the legacy stream
                // type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    player.setAudioAttributes(getAudioAttributes());
                } else {
                    player.setStreamTypeLegacy();
                }

                if (currentItem.isLocalAsset()) {
                    String assetDir = (playlist != null ? playlist.assetDir : "");
                    String assetPath = url;
                    if ((assetDir != null) && !"".equals(assetDir)) {
                        // Example: assetDir audio and url track1.mp3 open audio/track1.mp3; an
                        // empty or null assetDir opens url as it is.
                        assetPath = assetDir + "/" + url;
                    }
                    AssetFileDescriptor fd = getAssets().openFd(assetPath);
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                } else {
                    // check if cache is ready
                    if (cacheService != null && cacheService.hasCachedFile(url)) {

                        String cachedFileName;
                        // From Jelly Bean on the player gets the cached file's path, on earlier
                        // versions its file name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            cachedFileName = cacheService.getFilePath(url);
                        } else {
                            cachedFileName = cacheService.getCachedFileName(url);
                        }
                        // The player then holds a path different from the item URL, which is what
                        // isPlayingFromCache tests.
                        player.setUrl(cachedFileName);
                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                    } else {
                        player.setUrl(url);
                        if (cacheService != null) {
                            cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                        }
                    }

                    boolean isLocal = currentItem.location.isLocal();

                    if (isLocal) {
                        // load the stream info from the server
                        loadSource(url);
                    }
                }

                setState(PlaybackState.Preparing);
                String message = getDisplayTitle() + " (" + getString(R.string.audio_notification_loading) + ")";
                // startForeground with a loading message keeps the service in the foreground while
                // the prepare runs.
                showNotification(message, null);

                preparingUrl = url;

                player.prepare();

                // Reached only when prepare returned without throwing; a throw keeps the flag for
                // the retry logic below.
                prepareRetried = false;

                // An UnsupportedOperationException from the lock is logged and the prepare
                // continues.
                try {
                    if (needsWifiLock) {
                        wifiLock.acquire();
                    } else {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            } catch (IllegalStateException ise) {
                // First IllegalStateException: schedule one retry in 100 ms and reset or cancel
                // the player. A second one in a row clears the flag and stops with the stream
                // error message.
                if (!prepareRetried) {
                    prepareRetried = true;
                    handler.postDelayed(prepareRetryRunnable, 100);

                    if (player.canExecute(MediaPlayerWrapper.PlayerCommand.RESET)) {
                        try {
                            player.getOwner().owner.resetPlayer();
                        } catch (IllegalStateException ise2) {
                            ise2.printStackTrace();

                            player.cancel();
                            state = PlaybackState.Stopped;
                        }
                    } else {
                        player.cancel();
                        state = PlaybackState.Stopped;
                    }
                } else {
                    prepareRetried = false;

                    ise.printStackTrace();
                    stopWithError(getString(R.string.audio_stream_error));
                }
            } catch (IllegalArgumentException ise) {
                ise.printStackTrace();
                stopWithError(getString(R.string.error_accessing_audio_file));
            } catch (IOException ioe) {
                ioe.printStackTrace();
                stopWithError(getString(R.string.error_accessing_audio_file));
            }
        } else {
            // Without a current item, playback stops with the no_track message.
            stopWithError(getString(R.string.no_track));
        }
    }

    /**
     * A prepare in progress is cancelled first, so the check below sees Stopped and goes to
     * playNextTrack. Playing or Paused advances the playlist and loads the new item.
     */
    final void skipTrack() {
        if (state == PlaybackState.Preparing && player != null) {
            player.cancel();
            state = PlaybackState.Stopped;
        }

        if (playlist != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // When advance lands on the same item, a non-local item is rewound to 0 and the
            // position broadcast before it is reloaded.
            boolean restart = AudioItem.isSameItem(currentItem, playlist.getCurrentItem());
            if (restart && !isCurrentItemLocal() && player != null
                    && player.canExecute(MediaPlayerWrapper.PlayerCommand.SEEK_TO)) {
                player.seekTo(0);
                broadcastPosition(0);
            }
            loadCurrentItem(restart);
        } else {
            playNextTrack();
        }
    }

    /**
     * Playing pauses the player and saves the position in the cache. Preparing only marks Paused
     * so onPrepared does not start. Stopped, unless ignoreIfStopped, prepares the current item in
     * the Paused state. Paused returns without change.
     */
    final void pausePlayback(boolean ignoreIfStopped) {
        if (state == PlaybackState.Playing) {
            // When the wrapper refuses PAUSE nothing changes and focus stays held.
            if (player == null || !player.canExecute(MediaPlayerWrapper.PlayerCommand.PAUSE)) {
                return;
            }

            setState(PlaybackState.Paused);

            player.pause();
            if (cacheService != null && currentItem != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.GET_CURRENT_POSITION)) {
                cacheService.setProgress(currentItem.url, player.getCurrentPosition());
            }
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        } else {
            if (state == PlaybackState.Stopped && !ignoreIfStopped) {
                if (playlist != null) {
                    lastPlaylistId = playlist.id;
                    currentItem = playlist.getCurrentItem();
                } else {
                    lastPlaylistId = null;
                }

                // prepareMedia sets Preparing and Paused follows right after, so onPrepared sees
                // Paused and leaves the player unstarted.
                prepareMedia();
                setState(PlaybackState.Paused);
                releasePlayer(false);
                abandonAudioFocus();
            }

            return;
        }

        // The player object is kept for a later resume; only the foreground status, tasks, Wi-Fi
        // lock and focus are given up.
        releasePlayer(false);
        abandonAudioFocus();
    }

    /**
     * Stopped or Preparing moves back and loads. Playing or Paused goes to the previous track when
     * the current one is local or less than 2500 ms in; otherwise it seeks to 0 and, if paused,
     * resumes.
     */
    final void rewindTrack() {
        if (state == PlaybackState.Preparing && player != null) {
            player.cancel();
            state = PlaybackState.Stopped;
        }

        if (state != PlaybackState.Playing && state != PlaybackState.Paused) {
            if (playlist != null) {
                playlist.moveToPrevious();
                refreshCurrentTrack();
            }
        } else {
            // go to the previous track if the current one has barely started
            if (playlist != null && (isCurrentItemLocal() || player == null || player.getCurrentPosition() < 2500)) {
                // Example: at 1800 ms this branch moves back; at 4000 ms the else branch restarts
                // the current track.
                playlist.moveToPrevious();
                boolean restart = AudioItem.isSameItem(currentItem, playlist.getCurrentItem());
                if (restart && !isCurrentItemLocal() && player != null
                        && player.canExecute(MediaPlayerWrapper.PlayerCommand.SEEK_TO)) {
                    player.seekTo(0);
                    broadcastPosition(0);
                }
                loadCurrentItem(restart);
            }
            // otherwise rewind the current track
            else {
                if (player != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.SEEK_TO)) {
                    player.seekTo(0);
                    broadcastPosition(0);
                }
                // Rewinding a paused track also resumes it, with focus and a foreground
                // notification.
                if (state == PlaybackState.Paused) {
                    requestAudioFocus();
                    setState(PlaybackState.Playing);

                    String message = getDisplayTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
                    showNotification(message, null);

                    applyFocusAndStart();
                }
            }
        }
    }

    /**
     * Does nothing when already Stopped. Otherwise broadcasts Stopped, cancels lookups and info
     * tasks, zeroes cache progress, frees the player, gives up focus and stops the service.
     */
    final void stopPlayback() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused || state == PlaybackState.Preparing) {
            setState(PlaybackState.Stopped);
            cancelStreamLookup();
            cancelFileInfoTask();
            cancelUrlTask();
            if (cacheService != null && currentItem != null) {
                cacheService.setProgress(currentItem.url, 0);
            }
            releasePlayer(true);
            abandonAudioFocus();
            stopSelf();
            // Sent after the state change, so getNowPlayingText no longer reports buffering.
            broadcastNowPlayingText();
        }
    }

    /**
     * These getters expose the private action strings to callers that build intents for
     * onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * Chooses the info source for a URL: an allowed URL starts a RemoteTrackInfoTask unless one is
     * already loading that URL, and a blocked URL goes straight to lookupStream.
     */
    protected final void loadSource(String url) {
        if (url == null) {
            return;
        }

        if (isAllowedUrl(url)) {
            if ((urlLoadTask == null || !url.equals(urlLoadTask.getUrl()))) {
                urlLoadTask = new RemoteTrackInfoTask(urlLoadCallback);
                if (urlLoadTask != null) {
                    urlLoadTask.execute(url);
                }
            }
        } else {
            lookupStream(url);
        }
    }

    /**
     * Changes only the text; unlike showNotification it does not call startForeground.
     */
    final void updateNotification(String message) {
        postNotification(message);
    }

    /**
     * Builds a content intent for the activity class named by the playlist and reuses
     * notificationBuilder, posting through NotificationManager with no ticker. An unknown class
     * name is logged and nothing is posted.
     */
    final void postNotification(String message) {
        // Updates the existing notification without starting the foreground service.
        if (playlist == null) {
            return;
        }

        String className = playlist.activityClassName;
        try {
            Class<?> cls = Class.forName(className);
            Intent intent = new Intent(this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // TRACK_INDEX goes into the intent for player type 2 or for an activity class whose
            // name ends in _Episode.
            if (playerType == 2 || className.endsWith("_Episode")) {
                intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
            }
            intent.putExtra("fromNotification", true);

            TaskStackBuilder builder = TaskStackBuilder.create(this);
            builder.addNextIntentWithParentStack(intent);

            // With FLAG_UPDATE_CURRENT the one request code 0 PendingIntent carries the newest
            // extras.
            PendingIntent pendingIntent = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The builder is kept between calls until cancelNotification clears it.
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                        .setPriority(NotificationCompat.PRIORITY_LOW);
            }

            notificationBuilder.setTicker(null);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentIntent(pendingIntent);

            notificationManager.notify(getNotificationId(), notificationBuilder.build());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same build as postNotification, but sets the given ticker and posts through startForeground,
     * which puts the service in the foreground.
     */
    private void showNotification(String title, String ticker) {
        // Shows the notification and runs the service in the foreground.
        if (playlist == null) {
            return;
        }

        String className = playlist.activityClassName;
        try {
            Class<?> cls = Class.forName(className);
            Intent intent = new Intent(this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (playerType == 2 || className.endsWith("_Episode")) {
                intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
            }
            intent.putExtra("fromNotification", true);

            TaskStackBuilder builder = TaskStackBuilder.create(this);
            builder.addNextIntentWithParentStack(intent);

            PendingIntent pendingIntent = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                        .setPriority(NotificationCompat.PRIORITY_LOW);
            }

            notificationBuilder.setTicker(ticker);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(title);
            notificationBuilder.setContentIntent(pendingIntent);

            startForeground(getNotificationId(), notificationBuilder.build());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the builder makes the next notification start from fresh builder settings.
     */
    private void cancelNotification() {
        notificationManager.cancel(getNotificationId());
        notificationBuilder = null;
    }

    /**
     * Built once and reused for the player and for the focus request.
     */
    final AudioAttributes getAudioAttributes() {
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }

        return audioAttributes;
    }

    /**
     * Built once, so request and abandon on Android O and later pass the same object.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return audioFocusRequest;
    }

    private boolean isPlayerPreparing() {
        return player != null && player.status == MediaPlayerWrapper.PlayerStatus.PREPARING;
    }

    /**
     * Compares normalized URLs; a null or empty preparingUrl never matches.
     */
    private boolean isPreparingCurrentTrack() {
        return (currentItem != null
                && preparingUrl != null && preparingUrl.length() != 0
                && AudioItem.normalizeUrl(preparingUrl).equals(
                AudioItem.normalizeUrl(currentItem.url)));
    }

    /**
     * The one path that changes state with its side effects: copies it into the playlist, updates
     * the cache item's status and progress, and broadcasts. A few paths assign state directly
     * after player.cancel() and so skip all of these.
     */
    protected final void setState(PlaybackState state) {
        this.state = state;

        if (playlist != null) {
            playlist.playbackState = state;
        }

        if (currentItem != null && cacheService != null) {
            String location = currentItem.url;
            if (location != null) {
                if (state == PlaybackState.Stopped) {
                    cacheService.setStatus(location, CacheItem.CacheStatus.STOPPED);
                } else if (state == PlaybackState.Playing) {
                    // Playing becomes STREAMING when the player is prepared but not ready, or,
                    // without a player, when the item streams and has no cached file; otherwise
                    // PLAYING. A player neither ready, prepared nor completed is given the cache
                    // directory.
                    CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
                    if (player != null) {
                        if (!player.isReady()) {
                            if (player.isPrepared()) {
                                newStatus = CacheItem.CacheStatus.STREAMING;
                            } else if (!player.isCompleted()) {
                                player.setCacheDirectory(cacheService.getCacheDirectory());
                            }
                        }
                    } else {
                        if (needsWifiLock && !cacheService.hasCachedFile(location)) {
                            newStatus = CacheItem.CacheStatus.STREAMING;
                        }
                    }
                    cacheService.setStatus(location, newStatus);
                } else if (state == PlaybackState.Paused) {
                    // Paused stores the current position together with the status when the wrapper
                    // allows reading it.
                    if (player != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.GET_CURRENT_POSITION)) {
                        int progress = player.getCurrentPosition();
                        cacheService.setProgressAndStatus(location, progress, CacheItem.CacheStatus.PAUSED);
                    } else {
                        cacheService.setStatus(location, CacheItem.CacheStatus.PAUSED);
                    }
                }
            }
        }

        // Sent even when the state is unchanged, as when handlePlayIntent sets Playing again.
        broadcastState(state);
    }

    /**
     * Also drops the scheduled reload, which would otherwise start a new task later.
     */
    private void cancelUrlTask() {
        cancelRetry();
        if (urlLoadTask != null) {
            urlLoadTask.cancel(true);
            urlLoadTask = null;
        }
    }

    private boolean isCurrentItemLocal() {
        return currentItem != null && currentItem.location != null && currentItem.location.isLocal();
    }

    /**
     * Shows a non-empty message as a toast, stops, frees the player and focus, and broadcasts the
     * message whether empty or not. Unlike stopPlayback it does not call stopSelf.
     */
    private void stopWithError(String errorMessage) {
        if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        setState(PlaybackState.Stopped);
        releasePlayer(true);
        abandonAudioFocus();

        broadcastError(errorMessage);
    }

    /**
     * Asks only when not already FOCUSED; a refused request leaves audioFocusState as it was.
     */
    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.request(getAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.FOCUSED;
                }
            }
        } else {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.request(AudioManager.AUDIOFOCUS_GAIN)) {
                    audioFocusState = AudioFocusState.FOCUSED;
                }
            }
        }
    }

    /**
     * Acts only when FOCUSED; a refused abandon leaves the state FOCUSED.
     */
    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandon(getAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.NORMAL;
                }
            }
        } else {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandon()) {
                    audioFocusState = AudioFocusState.NORMAL;
                }
            }
        }
    }

    /**
     * Applies the focus state to the player. NORMAL pauses a playing player and sets
     * resumeOnFocus; DUCKED or FOCUSED sets volume, looping from the repeat mode and any pending
     * seek, starts the player if needed and refreshes the item's info.
     */
    final void applyFocusAndStart() {
        if (player == null) return;

        // In NORMAL nothing starts; a playing player is paused, its position saved and a paused
        // notification posted.
        if (audioFocusState == AudioFocusState.NORMAL) {
            if (player.isPlaying()) {
                player.pause();
                if (cacheService != null && currentItem != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.GET_CURRENT_POSITION)) {
                    cacheService.setProgress(currentItem.url, player.getCurrentPosition());
                }
                resumeOnFocus = true;

                setState(PlaybackState.Paused);

                String notificationTitle = getDisplayTitle() + " (" + getString(R.string.audio_notification_paused) + ")";
                postNotification(notificationTitle);
            }
            return;
        }

        if (audioFocusState == AudioFocusState.DUCKED) {
            if (player.canExecute(MediaPlayerWrapper.PlayerCommand.SET_VOLUME)) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            if (player.canExecute(MediaPlayerWrapper.PlayerCommand.SET_VOLUME)) {
                player.setVolume(1.0f, 1.0f);
            }
        }

        if (playlist != null) {
            if (player.canExecute(MediaPlayerWrapper.PlayerCommand.SET_LOOPING)) {
                player.setLooping(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK);
            }
        }

        if (pendingSeekPosition != -1) {
            if (player.canExecute(MediaPlayerWrapper.PlayerCommand.SEEK_TO)) {
                int seekPosition = pendingSeekPosition;
                // The seek is skipped when the player is already there; pendingSeekPosition is
                // cleared either way, even when SEEK_TO was refused.
                if (player.getCurrentPosition() != seekPosition) {
                    seekingPosition = seekPosition;
                    player.seekTo(seekPosition);
                }
            }

            pendingSeekPosition = -1;
        }
        if (!player.isPlaying()) {
            if (player.canExecute(MediaPlayerWrapper.PlayerCommand.START)) {
                player.start();
                // Only a focus-driven resume changes state and notification here; the other
                // callers have already set Playing.
                if (resumeOnFocus) {

                    setState(PlaybackState.Playing);

                    String notificationTitle = getDisplayTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
                    postNotification(notificationTitle);

                    resumeOnFocus = false;
                }
            }
        }

        // Local items refresh stream info on every call; other items without a title load their
        // track details.
        if (currentItem != null) {
            boolean isLocal = currentItem.location.isLocal();
            if (isLocal) {
                loadSource(currentItem.url);
            } else if (currentItem.title == null || currentItem.title.length() == 0) {
                loadItemDetails();
            }
        }
    }

    /**
     * Title, else URL, else the no_track string when the item has no URL.
     */
    final String getDisplayTitle() {
        String displayTitle = getString(R.string.no_track);

        if (currentItem != null && currentItem.url != null && !"".equals(currentItem.url)) {
            displayTitle = currentItem.title;
            if (displayTitle == null || "".equals(displayTitle)) {
                displayTitle = currentItem.url;
            }
        }

        return displayTitle;
    }

    /**
     * Play the next track in the playlist,
     * or stop if there is no playlist.
     */
    private void playNextTrack() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            refreshCurrentTrack();
        } else {
            lastPlaylistId = null;
            stopWithError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * One id is shared by postNotification, showNotification and cancelNotification, so each
     * replaces or removes the same notification.
     */
    int getNotificationId() {
        return 1;
    }

    /**
     * Like pausePlayback for Playing and Preparing, but leaves Paused and Stopped untouched.
     */
    final void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            if (player != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.PAUSE)) {
                setState(PlaybackState.Paused);
                player.pause();
                if (cacheService != null && currentItem != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.GET_CURRENT_POSITION)) {
                    cacheService.setProgress(currentItem.url, player.getCurrentPosition());
                }
                releasePlayer(false);
                abandonAudioFocus();
            }
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
            releasePlayer(false);
            abandonAudioFocus();
        }
    }

    /**
     * Moves the playlist and broadcasts the change. Without a playlist only the broadcast happens,
     * which is how playUrl announces -2.
     */
    private void setTrackIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        if (index != lastTrackIndex) {
            lastTrackIndex = index;
            broadcastTrackChanged(index);
        }
    }

    /**
     * Get the playlist from its id.
     *
     * @param id Id of the playlist.
     * @return Playlist with the specified id or null if it does not exist.
     */
    static Playlist getCachedPlaylist(String id) {
        return (playlistCache != null ? playlistCache.get(id) : null);
    }

    /**
     * Determine if loading the specified URL is allowed. A URL that previously
     * failed to load is not allowed.
     *
     * @param url URL to the file.
     * @return True if loading the URL is allowed, otherwise false.
     */
    final boolean isAllowedUrl(String url) {
        // Null is never allowed; while blockedUrl is null every non-null URL passes.
        return (url != null && !url.equals(blockedUrl));
    }

    /**
     * Advances only a playlist that has no current index yet, so a first play starts wherever
     * advance lands.
     */
    private void selectManualTrack() {
        //If track isn't selected then select it now
        if (playlist != null && playlist.getCurrentIndex() == -1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
    }

    /**
     * Same broadcast rule as setTrackIndex, but reads the index from the playlist instead of
     * setting it.
     */
    private void notifyTrackIndexChanged() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            if (index != lastTrackIndex) {
                lastTrackIndex = index;
                broadcastTrackChanged(index);
            }
        }
    }

    final Playlist getPlaylist() {
        return playlist;
    }

    int getPlayerType() {
        return playerType;
    }

    /**
     * With the defaults, 3 on Wi-Fi and 9 otherwise.
     */
    private static int getMaxRetries(Context context) {
        if (NetworkUtils.isOnWifi(context)) {
            return maxRetriesWifi;
        }
        return maxRetriesMobile;
    }

    /**
     * Create the player, or reset the existing one.
     */
    private void initPlayer() {
        // A new wrapper is wired to this service for every callback and gets a partial wake lock;
        // an existing one is reset if allowed, else its pending commands are cancelled.
        if (player == null) {
            player = new MediaPlayerWrapper();

            Context app = getApplicationContext();
            player.setCommand(MediaPlayerWrapper.PlayerCommand.SET_WAKE_MODE);
            player.mediaPlayer.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
            player.completionListener = this;
            player.errorListener = this;
            player.preparedListener = this;
            player.seekCompleteListener = this;
            player.mediaPlayer.setOnSeekCompleteListener(this);
            player.infoListener = this;
            player.mediaPlayer.setOnInfoListener(this);
        } else if (player.canExecute(MediaPlayerWrapper.PlayerCommand.RESET)) {
            player.resetPlayer();
        } else {
            // media player initialized but cannot be reset, so cancel pending commands
            player.cancel();
        }
    }

    /**
     * True while playing or preparing; used to decide whether a position is saved before a switch.
     */
    private boolean isPlayerBusy() {
        return (player != null && (player.isPlaying() || player.isPreparing()));
    }

    /**
     * Cancel all tasks/timers and optionally release the player instance.
     *
     * @param completely Set to true to stop and release the instance.
     */
    private void releasePlayer(boolean completely) {
        // Runs on every pause and stop, so the service leaves the foreground and the notification
        // is removed even when the player is kept.
        stopForeground(true);
        cancelDelayedUrl();
        cancelStreamLookup();
        cancelRetry();
        cancelUrlTask();

        if (completely && player != null) {

            // Stop, reset and release run in that order; stop and reset only when the wrapper
            // allows them.
            if (player.isPlaying() && player.canExecute(MediaPlayerWrapper.PlayerCommand.STOP)) {
                player.stop();
            }

            if (player.canExecute(MediaPlayerWrapper.PlayerCommand.RESET)) {
                player.resetPlayer();
            }

            player.release();
            player = null;
        }

        // The Wi-Fi lock is released in every case, including a pause that keeps the player.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    protected void cancelFileInfoTask() {
        if (fileInfoTask != null) {
            fileInfoTask.cancel(true);
            fileInfoTask = null;
        }
    }

    /**
     * Passes whether the playlist's current item is the one already loaded, so loadCurrentItem can
     * continue it instead of preparing again.
     */
    private void refreshCurrentTrack() {
        loadCurrentItem(playlist != null && AudioItem.isSameItem(currentItem, playlist.getCurrentItem()));
    }

    /**
     * Plays a URL outside any playlist: builds a URI item with the description as artist,
     * broadcasts track index -2 and prepares it.
     */
    private void playUrl(String streamUrl, String title, String description) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = streamUrl;
        builder.title = title;
        builder.artist = description;
        builder.sourceType = AudioItem.SourceType.URI;
        currentItem = builder.build();
        // The broadcast goes out unless lastTrackIndex is already -2.
        setTrackIndex(-2);

        requestAudioFocus();

        prepareMedia();
    }

    /**
     * With explicit, currentItem is reloaded from the playlist, and a different track turns into a
     * fresh load. Otherwise focus, Playing, a foreground notification and applyFocusAndStart
     * resume the paused player.
     */
    private void resumePlayback(boolean explicit, boolean sameTrackAsPlaylist) {
        if (playlist != null) {
            if (explicit) {
                lastPlaylistId = playlist.id;
                currentItem = playlist.getCurrentItem();

                if (sameTrackAsPlaylist && currentItem != null) {
                    if (currentItem.location.isLocal()) {
                        // For a local item with retries left, a lookup running for another URL is
                        // cancelled.
                        if (retryCount < getMaxRetries(this)
                                && streamLookupTask != null
                                && !streamLookupTask.getUrl().equals(currentItem.url)) {

                            cancelStreamLookup();
                        }
                    } else if (currentItem.title != null && currentItem.title.length() > 0) {
                        broadcastNowPlayingText();
                    }
                } else {
                    selectManualTrack();
                    refreshCurrentTrack();
                    return;
                }
            }

            requestAudioFocus();

            setState(PlaybackState.Playing);

            String notificationTitle = getDisplayTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
            showNotification(notificationTitle, null);
            applyFocusAndStart();
        } else {
            selectManualTrack();
            refreshCurrentTrack();
        }
    }

    /**
     * Continue with the current item: keep it playing, resume it, or prepare it again.
     */
    private void resumeCurrentItem() {
        // Prepared means the URL the player finished preparing equals the current item's URL after
        // normalizing.
        boolean currentPrepared = currentItem != null
                && preparedUrl != null && preparedUrl.length() != 0
                && AudioItem.normalizeUrl(preparedUrl).equals(AudioItem.normalizeUrl(currentItem.url));

        // Already playing the item: reassert focus and Playing. Paused on it: resume. Preparing
        // it: keep waiting. Anything else prepares again and skips the track broadcast here, since
        // prepareMedia sends it.
        if (state == PlaybackState.Playing && isPlaying() && currentPrepared) {
            requestAudioFocus();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Paused && isPaused() && currentPrepared) {
            resumePlayback(false, true);
        } else {
            if (state != PlaybackState.Preparing || player == null
                    || player.status != MediaPlayerWrapper.PlayerStatus.PREPARING || !isPreparingCurrentTrack()) {
                prepareMedia();
                return;
            }
            requestAudioFocus();
        }

        notifyTrackIndexChanged();
    }

    /**
     * Resumes only when paused and the intent's item equals currentItem; anything else is ignored.
     * The position is first saved to the cache when the player is busy and the item is cached.
     */
    final void handlePlayIfPaused(Intent intent) {
        if (state == PlaybackState.Paused && currentItem != null) {
            AudioItem playItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (currentItem.equals(playItem)) {
                if (cacheService != null && isPlayerBusy() && player.canExecute(MediaPlayerWrapper.PlayerCommand.GET_CURRENT_POSITION)
                        && cacheService.isInCache(currentItem.url)) {
                    cacheService.setProgress(currentItem.url, player.getCurrentPosition());
                }

                requestAudioFocus();
                // Retry flags are cleared so a later prepare failure gets its one retry again.
                errorHandled = false;
                prepareRetried = false;

                setState(PlaybackState.Playing);

                String notificationTitle = getDisplayTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
                showNotification(notificationTitle, null);

                applyFocusAndStart();
            }
        }
    }

    /**
     * Look up the stream for the specified URL on the server.
     *
     * @param url URL of the stream.
     */
    protected void lookupStream(String url) {
        // Starts a StreamLookupTask unless one is already running for the same URL, compared
        // ignoring case. A different URL cancels the running task and resets retryCount; nothing
        // starts once retryCount has reached the network's limit.
        if (url == null) {
            return;
        }

        boolean urlChanged = true;
        if (streamLookupTask != null) {
            urlChanged = !url.equalsIgnoreCase(streamLookupTask.getUrl());
            if (urlChanged) {
                // not the same url, so clear retries and cancel the task
                streamLookupTask.listener = null;
                streamLookupTask.cancel(true);
                streamLookupTask = null;

                retryCount = 0;
            }
        }

        if (urlChanged) {
            if (!url.equalsIgnoreCase(lastUrl)) {
                retryCount = 0;
            }
            lastUrl = url;

            if (retryCount < getMaxRetries(this)) {
                streamLookupTask = new StreamLookupTask(streamLookupCallback, NetworkUtils.isOnWifi(this) ? 15000L : 240000L);
                streamLookupTask.execute(url);
            }
        }
    }

    /**
     * Ignores a null URL or a delay of zero or less. It overwrites delayedUrlRunnable, so callers
     * cancel the previous one first to keep cancelDelayedUrl able to remove it.
     */
    protected void postDelayedUrl(final String url, long delayMs) {
        if (url == null || delayMs <= 0) return;

        delayedUrlRunnable = new Runnable() {
            @Override
            public final void run() {
                lookupStream(url);
            }
        };
        handler.postDelayed(delayedUrlRunnable, delayMs);
    }

    protected final void cancelRetry() {
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    protected void cancelDelayedUrl() {
        if (delayedUrlRunnable != null) {
            handler.removeCallbacks(delayedUrlRunnable);
            delayedUrlRunnable = null;
        }
    }

    /**
     * Also removes a lookup that is only posted and not yet running.
     */
    protected void cancelStreamLookup() {
        cancelDelayedUrl();

        if (streamLookupTask != null) {
            streamLookupTask.cancel(true);
            streamLookupTask = null;
        }
    }

    /**
     * Load the track details of the current item from its asset or URL.
     */
    protected void loadItemDetails() {
        // Replaces only the title; a null or empty result leaves the item and notification
        // unchanged.
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public final void onTrackInfo(TrackInfo info) {
                if (info != null && info != TrackInfo.empty()) {
                    AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                    builder.title = info.title;
                    currentItem = builder.build();

                    updateNotification(getDisplayTitle());
                    broadcastNowPlayingText();
                }

                fileInfoTask = null;
            }
        };

        if (currentItem.isLocalAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            fileInfoTask = assetTask;
            try {
                String url = currentItem.url;
                // Asset paths follow the same assetDir rule as prepareMedia.
                String assetDir = (playlist != null ? playlist.assetDir : "");
                if ((assetDir != null) && !"".equals(assetDir)) {
                    url = assetDir + "/" + url;
                }
                assetTask.execute(getAssets().openFd(url));
            } catch (IOException e) {
                e.printStackTrace();
                // An asset that cannot be opened leaves no task recorded and no details loaded.
                fileInfoTask = null;
            }
        } else {
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
            fileInfoTask = remoteTask;
            remoteTask.execute(currentItem.url);
        }
    }

    /**
     * Main play entry. If the intent names a playlist other than the current one, the load starts
     * and the intent is parked. Otherwise it saves cache progress, applies seek, player type and
     * track index, then resumes, restarts or loads depending on state and on whether the requested
     * track is already current.
     */
    void handlePlayIntent(Intent intent) {
        final String requestedPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (requestedPlaylistId != null
                && (playlist == null || !requestedPlaylistId.equals(playlist.id))) {
            // the playlist has to be loaded first
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            PendingIntent loadIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without both a prefix and a load PendingIntent the request is dropped.
            if (prefix != null && loadIntent != null) {
                String title = intent.getStringExtra(EXTRA_TITLE);
                String loading = getString(R.string.audio_notification_loading);
                showNotification(title != null ? title + " (" + loading + ")" : "(" + loading + ")", null);

                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
                if (playerType != -1) {
                    this.playerType = playerType;
                    setCacheEnabled(playerType == 2);
                }

                pendingIntent = intent;
                if (prefix != null) {
                    // A receiver for another prefix is unregistered first, so at most one is
                    // registered.
                    if (playlistReceiver != null && !prefix.equals(playlistManagerPrefix)) {
                        unregisterPlaylistReceiver();
                    }
                    if (playlistReceiver == null) {
                        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
                        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                        filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
                        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                        filter.addAction(prefix + "broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistReceiver = new PlaylistManagerReceiver();
                        if (playlistReceiver != null) {
                            broadcastManager.registerReceiver(playlistReceiver, filter);
                            playlistManagerPrefix = prefix;
                        }
                    }
                }

                try {
                    // A cancelled PendingIntent is ignored, leaving the intent parked until a
                    // broadcast or the cache connection replays it.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            return;
        }

        // Saves the position of a busy cached item before anything switches track.
        if (cacheService != null && currentItem != null && isPlayerBusy()
                && player.canExecute(MediaPlayerWrapper.PlayerCommand.GET_CURRENT_POSITION)
                && cacheService.isInCache(currentItem.url)) {
            cacheService.setProgress(currentItem.url, player.getCurrentPosition());
        }

        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);

        int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
        if (playerType != -1) {
            this.playerType = playerType;
            setCacheEnabled(playerType == 2);
        }

        // A sent position, 0 included, replaces any earlier pending seek (one left by a track
        // stopped or paused before it started). A missing extra leaves it in place.
        if (intent.hasExtra(EXTRA_SEEK_TO)) {
            pendingSeekPosition = seekPosition;
        }

        requestAudioFocus();

        errorHandled = false;
        prepareRetried = false;

        // A prepare of anything other than the playlist's current item is abandoned; the same item
        // keeps preparing.
        if (state == PlaybackState.Preparing && player != null) {
            // cancel if the player is preparing a different url than the playlist's current item
            boolean preparingPlaylistItem = playlist != null && playlist.getCurrentItem() != null
                    && preparingUrl != null && preparingUrl.length() != 0
                    && AudioItem.normalizeUrl(preparingUrl).equals(AudioItem.normalizeUrl(playlist.getCurrentItem().url));
            if (!preparingPlaylistItem) {
                player.cancel();
                state = PlaybackState.Stopped;
            }
        }

        // sameTrackAsRequested: the requested index holds the item already loaded.
        // sameTrackAsPlaylist: no index was sent, or the playlist already stands on it. Both are
        // computed before setTrackIndex moves the playlist.
        boolean sameTrackAsRequested = trackIndex != -1 && playlist != null
                && AudioItem.isSameItem(currentItem, playlist.getItem(trackIndex));

        boolean sameTrackAsPlaylist = !(trackIndex != -1 && (playlist == null || playlist.getCurrentIndex() != trackIndex));

        if (playlist != null && trackIndex != -1) {
            setTrackIndex(trackIndex);
        }

        // Paused with no index or with the loaded item: seek to the sent position when the index
        // is new to the playlist, then resume.
        if (state == PlaybackState.Paused && currentItem != null && (trackIndex == -1 || sameTrackAsRequested)) {
            if (sameTrackAsRequested && !sameTrackAsPlaylist && !isCurrentItemLocal() && player != null
                    && player.canExecute(MediaPlayerWrapper.PlayerCommand.SEEK_TO) && seekPosition >= 0) {
                player.seekTo(seekPosition);
                broadcastPosition(seekPosition);
            }

            resumePlayback(trackIndex != -1, sameTrackAsRequested);
            return;
        }

        // Playing without an index changes nothing; with one it loads that index and sends Playing
        // again if still playing.
        if (state == PlaybackState.Playing) {
            if (trackIndex != -1) {
                if (sameTrackAsRequested && !sameTrackAsPlaylist && !isCurrentItemLocal() && player != null
                        && player.canExecute(MediaPlayerWrapper.PlayerCommand.SEEK_TO) && seekPosition >= 0) {
                    player.seekTo(seekPosition);
                    broadcastPosition(seekPosition);
                }

                loadCurrentItem(sameTrackAsRequested);
                if (state == PlaybackState.Playing) {
                    setState(PlaybackState.Playing);
                }
            }
        } else {
            // Stopped and Preparing always load. A remaining Paused case loads only when the
            // playlist or its current item differs from what is loaded.
            if (state != PlaybackState.Stopped && state != PlaybackState.Preparing) {
                boolean playlistChanged = false;
                if (playlist != null && currentItem != null) {
                    AudioItem curItem = playlist.getCurrentItem();
                    // Evaluates as (lastPlaylistId set and different) or (current item differs).
                    if (lastPlaylistId != null && !lastPlaylistId.equals(playlist.id)
                            || !currentItem.equals(curItem)) {
                        // playlist has changed
                        playlistChanged = true;
                    }
                }
                if (!playlistChanged) {
                    return;
                }
            }

            selectManualTrack();
            refreshCurrentTrack();
        }
    }

    /**
     * Stored on the playlist and applied to a live player; only ONE_TRACK makes the player loop,
     * and the other modes take effect in onCompletion.
     */
    public final void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        if (player != null && player.canExecute(MediaPlayerWrapper.PlayerCommand.SET_LOOPING)) {
            try {
                player.setLooping((mode == Playlist.RepeatMode.ONE_TRACK));
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
    }

    /**
     * When the current playlist refuses switchTo, playback stops and the player is freed before
     * the new playlist is taken over; the new one then gets the current state.
     */
    final void setPlaylist(Playlist playlist) {
        if (this.playlist != null && !this.playlist.switchTo(playlist)) {
            setState(PlaybackState.Stopped);
            releasePlayer(true);
            abandonAudioFocus();
        }

        this.playlist = playlist;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
    }

    /**
     * Ignored while Preparing. The intent must carry a data URI.
     */
    final void handleUrlIntent(Intent intent) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused
                || state == PlaybackState.Stopped) {

            requestAudioFocus();
            playUrl(intent.getData().toString(), intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_DESCRIPTION));
        }
    }

    /**
     * Load the playlist's current item. If it is the same item as before, playback continues
     * with it; otherwise the item is prepared from scratch.
     */
    private void loadCurrentItem(boolean sameItem) {
        if (playlist != null) {
            // samePlayingItem also requires equals on the item, stricter than the isSameItem test
            // callers used for sameItem.
            boolean samePlayingItem = sameItem && currentItem != null
                    && currentItem.equals(playlist.getCurrentItem());
            currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
                boolean samePlaylist = (lastPlaylistId != null && lastPlaylistId.equals(playlist.id));
                lastPlaylistId = playlist.id;

                // Switching to another playlist posts a foreground notification before anything
                // else.
                if (!samePlaylist) {
                    String title = getDisplayTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
                    showNotification(title, null);
                }

                if (samePlayingItem) {
                    resumeCurrentItem();
                    return;
                }

                if (sameItem) {
                    updateNotification(getDisplayTitle());

                    if (currentItem.location.isLocal()) {
                        loadSource(currentItem.url);
                    } else if (currentItem.title != null && currentItem.title.length() != 0) {
                        broadcastNowPlayingText();
                    } else {
                        loadItemDetails();
                    }

                    resumeCurrentItem();
                    return;
                }

                // Tasks of the previous item are cancelled before the new prepare.
                cancelStreamLookup();
                cancelFileInfoTask();
                cancelUrlTask();
                prepareMedia();
            } else {
                lastPlaylistId = null;
                stopWithError(getString(R.string.no_current_track));
            }
        } else {
            lastPlaylistId = null;
            stopWithError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * cacheStarting and cacheBound keep a second call from starting or binding the cache service
     * again.
     */
    private void startCacheService() {
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            Intent cache = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cache);
            bindService(cache, cacheConnection, BIND_AUTO_CREATE);
        }
    }

    private boolean cacheBound;
    private boolean cacheStarting;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the cache service, read once here.
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            cacheService = binder.serviceReference.get();
            cacheBound = true;

            // Replays a play intent parked while binding, but only when the playlist it names is
            // the current one.
            if (pendingIntent != null && playlist != null) {
                final String requestedPlaylistId = pendingIntent.getStringExtra(EXTRA_PLAYLIST_ID);
                if (requestedPlaylistId != null && requestedPlaylistId.equals(playlist.id)) {
                    handlePlayIntent(pendingIntent);
                    pendingIntent = null;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Carries the state name, the player type and the current item, which may be null.
     */
    private void broadcastState(PlaybackState state) {
        Intent stateChanged = new Intent();
        stateChanged.setAction(ACTION_STATE_CHANGED);
        stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
        stateChanged.putExtra(EXTRA_STATE, state.name());
        stateChanged.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        stateChanged.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(stateChanged);
    }

    private void broadcastPosition(int seekPosition) {
        Intent stateChanged = new Intent();
        stateChanged.setAction(ACTION_POSITION_CHANGED);
        stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
        stateChanged.putExtra(EXTRA_SEEK_POSITION, seekPosition);
        // Empty file name when no item is loaded.
        stateChanged.putExtra(EXTRA_FILE, (currentItem != null ? currentItem.url : ""));
        broadcastManager.sendBroadcast(stateChanged);
    }

    final void broadcastNowPlayingText() {
        Intent nowPlayingChanged = new Intent();
        nowPlayingChanged.setAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
        nowPlayingChanged.addCategory(Intent.CATEGORY_DEFAULT);
        nowPlayingChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(nowPlayingChanged);
    }

    private void broadcastTrackChanged(int index) {
        Intent announceTrack = new Intent();
        announceTrack.setAction(ACTION_TRACK_CHANGED);
        announceTrack.addCategory(Intent.CATEGORY_DEFAULT);
        announceTrack.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(announceTrack);
    }

    private void broadcastError(String errorMessage) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Only a bound connection is unbound; a start still waiting for its connection keeps
     * cacheStarting true.
     */
    private void stopCacheService() {
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }
    }

    /**
     * Clearing the prefix makes a late broadcast return early in onReceive.
     */
    private void unregisterPlaylistReceiver() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            playlistManagerPrefix = null;
        }
    }

    /**
     * Title or URL, with the artist in parentheses unless the player type is 2, as in Song
     * (Artist). While an unresolved non-asset item prepares, the buffering text replaces it.
     */
    final String getNowPlayingText() {
        String playerText = getString(R.string.no_track);

        if (currentItem != null && currentItem.url != null && !"".equals(currentItem.url)) {
            playerText = currentItem.title;
            if (playerText == null || "".equals(playerText)) {
                playerText = currentItem.url;
            }

            if (playerType != 2) {
                if (currentItem.artist != null && !"".equals(currentItem.artist)) {
                    playerText = playerText + " (" + currentItem.artist + ")";
                }
            }

            if (state == PlaybackState.Preparing && !currentItem.isLocalAsset() && !currentItem.isResolved()) {
                playerText = getString(R.string.buffering);
            }
        }

        return playerText;
    }

    /**
     * Enabling does nothing when the cache service is already bound or starting; disabling unbinds
     * a bound service.
     */
    public final void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;

        if (this.cacheEnabled) {
            startCacheService();
        } else {
            stopCacheService();
        }
    }

    /**
     * Playlists without an id are not cached; the map is created on first use by
     * PlaylistMapFactory.
     */
    static void cachePlaylist(Playlist playlist) {
        if (playlist != null) {
            String playlistId = playlist.id;
            if (playlistId != null) {
                if (playlistCache == null) {
                    playlistCache = PlaylistMapFactory.create();
                }
                playlistCache.put(playlistId, playlist);
            }
        }
    }

    /**
     * Replaces only an entry already present; unknown ids are not added.
     */
    static void updateCachedPlaylist(Playlist playlist) {
        if (playlist != null && playlistCache != null) {
            String playlistId = playlist.id;
            if (playlistId != null && playlistCache.containsKey(playlistId)) {
                playlistCache.put(playlistId, playlist);
            }
        }
    }
}
