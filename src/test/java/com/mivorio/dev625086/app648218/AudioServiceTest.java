/*
 * Drives AudioService the way its screens do: each test binds a fresh service, gives it a
 * three-track playlist and sends start intents whose actions it asks the service for. Playback
 * runs on Robolectric's MediaPlayer shadow, where each registered source lasts a minute, so
 * advancing the main looper's clock takes the place of listening. AsyncTasks run inline on the
 * calling thread, so their results are in place by the time a send returns. The private player
 * field is read by reflection. Some tests add a loopback HTTP server for stream titles, or a live
 * AudioCacheService whose helper services runCacheServices runs by hand, and tearDown destroys
 * whatever each test built.
 */
package com.mivorio.dev625086.app648218;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

/**
 * Drives AudioService as the podcast screens do: bind, hand it the playlist, then send the play,
 * pause, stop, skip and rewind intents it names. MediaPlayer is Robolectric's shadow: each track
 * is a one-minute file that prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /** The screen the notification opens. */
    public static class Screen extends Activity {
    }

    /**
     * The extra AudioService reads the track index from; send leaves it out when given a negative
     * index.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev625086.app648218.extra.TRACK_INDEX";
    /**
     * The length every shadow track is given, in milliseconds; elapsing past it makes the shadow
     * player complete the track.
     */
    private static final int LENGTH_MS = 60000;
    /**
     * These URLs are only keys for the media info the shadow holds; port 1 on loopback stays
     * unused.
     */
    private static final String[] FILES = {
            "http://127.0.0.1:1/episode1.mp3", "http://127.0.0.1:1/episode2.mp3", "http://127.0.0.1:1/episode3.mp3"};
    private static final String[] TITLES = {"Episode one", "Episode two", "Episode three"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private HttpServer server;
    private ServiceController<AudioCacheService> cacheController;

    @Before
    public void setUp() {
        // With this executor each AsyncTask runs inline when executed, so its work is done before
        // the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered so the package manager knows the activity that activityClassName names.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, Screen.class));
        // A data source must have media info registered before the shadow can prepare it.
        for (String file : FILES) {
            addTrack(file);
        }
        // The four arrays are parallel, one entry per track; the last one marks each track as
        // "download", where the live-stream tests use "stream".
        playlist = new Playlist.PlaylistBuilder("Podcast24390/podcast_playlist_0", "Podcast")
                .addTracks(FILES, TITLES, new String[]{"", "", ""}, new String[]{"download", "download", "download"})
                .build();
        playlist.activityClassName = Screen.class.getName();

        controller = Robolectric.buildService(AudioService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, AudioService.class));
        // The service is taken through its binder, as a bound screen gets it, and is then given
        // the playlist.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (cacheController != null) {
            cacheController.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static void addTrack(String url) {
        // DataSource.toDataSource(url) has to equal the data source the player later sets, or the
        // shadow has no info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
    }

    /** As the screens send it: the action the service names, optionally a track index. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        }
        // Every command uses start id 1; idling afterwards delivers the prepare and completion
        // callbacks posted to the main looper.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private static void elapse(long ms) {
        // idleFor moves the shadow clock forward, which advances the shadow player's position and
        // fires its completion once a track's 60000 ms have passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one read here; its EXTRA_TEXT is what the tests compare.
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull("no notification posted", notification);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private MediaPlayerWrapper player() throws Exception {
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayerWrapper) field.get(service);
    }

    private void assertPlayerHolds(String url) throws Exception {
        // The player is identified by the data source its MediaPlayer holds, which tells a local
        // cache path from a stream URL.
        assertEquals(DataSource.toDataSource(url), shadowOf(player().mediaPlayer).getDataSource());
    }

    @Test
    public void playStartsTheTrackAndPostsItsNotification() throws Exception {
        play(1);

        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertPlayerHolds(FILES[1]);
        assertEquals("Episode two", service.getCurrentItem().title);
        // A titled episode shows its title with the "(playing)" suffix.
        assertEquals("Episode two (playing)", notificationText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesThere() {
        play(0);
        elapse(5000);
        send(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // Pausing leaves the foreground; after 5000 ms of playback the position is at least 5000.
        assertTrue(shadowOf(service).isForegroundStopped());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 5000);

        play(0);

        assertTrue(service.isPlaying());
        // No time passes between pause and play, so an exact match shows playback resumed at the
        // held position rather than from the start.
        assertEquals(pausedAt, service.getCurrentPosition());
    }

    @Test
    public void stopReleasesThePlayerAndStopsTheService() {
        play(0);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.isPlaying());
        // Once stopped, the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowThePlaylistOrder() throws Exception {
        play(0);
        send(service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertPlayerHolds(FILES[1]);
        assertEquals("Episode two (playing)", notificationText());

        // Straight after the skip, with no time elapsed, rewind goes back to the previous track.
        send(service.getRewindAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertPlayerHolds(FILES[0]);
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousLateInATrackRestartsIt() throws Exception {
        play(1);
        elapse(10000);
        // After 10000 ms, rewind keeps index 1 and the position drops below 2500, so the track was
        // restarted instead of left.
        send(service.getRewindAction(), -1);

        assertEquals(1, playlist.getCurrentIndex());
        assertPlayerHolds(FILES[1]);
        assertTrue(service.getCurrentPosition() < 2500);
    }

    @Test
    public void shuffledNextPlaysAnotherTrack() {
        // Set on the playlist itself; getPlayOrder returning it shows the service reads the mode
        // from the playlist.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlayOrder());
        play(2);
        for (int i = 0; i < 5; i++) {
            int before = playlist.getCurrentIndex();
            send(service.getSkipAction(), -1);
            // With three tracks, every shuffled skip must land on an index other than the current
            // one.
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void repeatOneTrackLoopsThePlayer() throws Exception {
        play(0);
        // The repeat mode is set after the track is prepared, so it must reach the player already
        // playing and set looping there.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);

        assertTrue(player().mediaPlayer.isLooping());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void theEndOfATrackPlaysTheNext() throws Exception {
        play(0);
        // 61000 ms passes the 60000 ms length, so completion fires and the next track is started.
        elapse(LENGTH_MS + 1000);

        assertEquals(1, playlist.getCurrentIndex());
        assertPlayerHolds(FILES[1]);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfTheLastTrackStopsWithRepeatOff() {
        play(2);
        elapse(LENGTH_MS + 1000);

        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With repeat off, the end of the last track leaves index -1 and the shared empty item;
        // assertSame checks identity, not equality.
        assertEquals(-1, playlist.getCurrentIndex());
        assertSame(AudioItem.empty(), service.getCurrentItem());
    }

    @Test
    public void theEndOfTheLastTrackStartsAgainWithRepeatAll() throws Exception {
        // Set before play; the end of track 2 then wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        elapse(LENGTH_MS + 1000);

        assertEquals(0, playlist.getCurrentIndex());
        assertPlayerHolds(FILES[0]);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUntitledEpisodeTakesItsTitleFromTheFileTags() {
        String url = "http://127.0.0.1:1/untitled.mp3";
        addTrack(url);
        // The metadata is keyed by the same URL with empty headers; the episode's title is empty,
        // so the tagged title has to show up in the current item, the now-playing text and the
        // notification.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        playlist = new Playlist.PlaylistBuilder("Podcast24390/podcast_playlist_1", "Podcast")
                .addTracks(new String[]{url}, new String[]{""}, new String[]{""}, new String[]{"download"})
                .build();
        playlist.activityClassName = Screen.class.getName();
        service.setPlaylist(playlist);

        play(0);

        assertEquals("Tagged title", service.getCurrentItem().title);
        assertEquals("Tagged title", service.getNowPlayingText());
        assertEquals("Tagged title", notificationText());
    }

    @Test
    public void aLiveStreamShowsWhatItsServerSaysIsPlaying() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a context, so any other path gets HttpServer's 404; the assertions
        // expect the title to be the page's last comma-separated field.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,9,100,2,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        addTrack(url);
        playlist = new Playlist.PlaylistBuilder("Podcast24390/podcast_playlist_2", "Radio")
                .addTracks(new String[]{url}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"})
                .build();
        playlist.activityClassName = Screen.class.getName();
        service.setPlaylist(playlist);

        play(0);

        assertTrue(service.isPlaying());
        assertEquals("Band - Song", service.getCurrentItem().title);
        assertTrue(notificationText().startsWith("Band - Song"));
    }

    @Test
    public void aStreamWithoutAStatusPageTakesItsTitleFromTheStreamItself() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request without Icy-MetaData set to 1 gets a 404, and the status page request
            // along with it, so the title can only come from a request that asks for the metadata.
            if (!"1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // 8 bytes of audio, then a metadata block of 2 x 16 bytes
            byte[] metadata = "StreamTitle='Band - Song';".getBytes(StandardCharsets.UTF_8);
            // 8 audio bytes, 1 length byte and 32 metadata bytes make 41; the 26-byte StreamTitle
            // text is followed by zero padding.
            byte[] body = new byte[8 + 1 + 32];
            body[8] = 2;
            System.arraycopy(metadata, 0, body, 9, metadata.length);
            // The icy-metaint header gives the 8-byte interval after which the metadata block
            // begins.
            exchange.getResponseHeaders().set("icy-metaint", "8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        addTrack(url);
        playlist = new Playlist.PlaylistBuilder("Podcast24390/podcast_playlist_4", "Radio")
                .addTracks(new String[]{url}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"})
                .build();
        playlist.activityClassName = Screen.class.getName();
        service.setPlaylist(playlist);

        play(0);

        assertTrue(service.isPlaying());
        assertEquals("Band - Song", service.getCurrentItem().title);
    }

    @Test
    public void anotherAppsSoundDucksPlaybackAndLosingTheFocusPausesItUntilItReturns() throws Exception {
        play(0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest()
                .audioFocusRequest.getOnAudioFocusChangeListener();

        // A duckable loss keeps playing at volume 0.1, and a gain brings it back to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        assertEquals(0.1f, shadowOf(player().mediaPlayer).getLeftVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player().mediaPlayer).getLeftVolume(), 0.001f);

        // A full loss pauses; the later gain resumes because the pause came from losing focus.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void playForAPlaylistNotLoadedYetWaitsForItsManager() throws Exception {
        // The playlist is written to the file the manager's load intent names.
        new Playlist.PlaylistFile(playlist).write(app, "Podcast24390_playlist.json");
        // A service started from the notification holds no playlist.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Intent loadIntent = Podcast24390_PlaylistManager.createLoadIntent(app, "Podcast24390_playlist.json");
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, 2);
        // The intent carries the playlist id, the manager's key prefix and a PendingIntent that
        // starts the manager's load.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24390_PlaylistManager.getKeyPrefix());
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // The service stays stopped because no playlist has been handed to it yet.
        assertTrue(service.isStopped());

        // The service asked the playlist's manager to load it; the manager runs that request.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        Podcast24390_PlaylistManager manager = Robolectric.buildService(Podcast24390_PlaylistManager.class).create().get();
        // The manager runs the load inline; after idling, the service holds the loaded playlist at
        // index 2 and is playing.
        manager.onHandleIntent(started);
        shadowOf(getMainLooper()).idle();

        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertPlayerHolds(FILES[2]);
        assertTrue(service.isPlaying());
    }

    /** Runs the services the cache started (its downloader, loader, saver and updater), as the system would. */
    private void runCacheServices() {
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // Each recorded intent is handled synchronously on this thread; intents for other
        // components are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFileAndTheOthersStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets 1000 zero bytes, enough for the download of episode 1.
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String[] files = {base + "episode1.mp3", base + "episode2.mp3"};
        playlist = new Playlist.PlaylistBuilder("Podcast24390/podcast_playlist_3", "Podcast")
                .addTracks(files, new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"download", "download"})
                .build();
        playlist.activityClassName = Screen.class.getName();
        // The cache service as the screens bind it, with episode 1 downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache file is registered before the service switches to it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = cacheController.get();
        cache.switchToFile("audio_cache.dat");
        runCacheServices();
        assertTrue(cache.download(files[0], false));
        runCacheServices();
        assertTrue(cache.hasCachedFile(files[0]));
        // The local path gets media info too, since that is the data source the player opens for
        // the cached episode.
        addTrack(cache.getFilePath(files[0]));
        addTrack(files[1]);
        // From here on, any bind to AudioCacheService gets this instance's binder, so AudioService
        // and the test work with the same cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));

        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setCacheEnabled(true);
        // Idling delivers the bind to AudioService before the first play.
        shadowOf(getMainLooper()).idle();
        play(0);

        assertPlayerHolds(cache.getFilePath(files[0]));
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
        // Playing from the cached file marks the entry PLAYING; after the skip, the uncached
        // episode is streamed from its URL and marked STREAMING.
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(files[0]));

        send(service.getSkipAction(), -1);

        assertPlayerHolds(files[1]);
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingFromCache());
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(files[1]));
    }
}
