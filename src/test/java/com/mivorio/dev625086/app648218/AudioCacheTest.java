/*
 * Runs the audio cache end to end against a local HTTP server that each test starts on a free
 * port. Before each test, the process-wide statics are cleared and a new AudioCacheService is
 * switched to one cache file. Robolectric only records the services the cache starts, so
 * runStartedServices takes each recorded intent and handles it synchronously, idling the main
 * looper between steps. The cancel tests instead drive FileDownloader through numbered start
 * commands, so a request can stay blocked in the server while a cancel is queued behind it. Two
 * latches shared with the server handler decide when a slow response may go on.
 */
package com.mivorio.dev625086.app648218;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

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

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Downloads through AudioCacheService and FileDownloader from a local HTTP server on 127.0.0.1.
 * The services AudioCacheService starts are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Every test uses the same file name, so after a restart the new service reads back the map
	 * the first service saved.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Body of every successful response, 50000 bytes; setUp sets one byte so the content
	 * comparison does not check zeros only.
	 */
	private static final byte[] AUDIO = new byte[50000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down when a /slow request reaches the handler, so a test knows the download is in
	 * flight before it cancels.
	 */
	private final CountDownLatch requestArrived = new CountDownLatch(1);
	/**
	 * Holds back a /slow response until a test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		AUDIO[7] = 42;
		// Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The wait is bounded at five seconds, so a slow request that is never released still
			// gets its full body in the end.
			if (path.startsWith("/slow")) {
				requestArrived.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// A length of -1 sends headers with no body; any other path gets all 50000 bytes with
			// that exact length.
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, AUDIO.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(AUDIO);
				}
			}
			exchange.close();
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Must run before the service is created, or it would reuse receivers and maps left by the
		// previous test.
		newProcess();
		startCacheService();
	}

	/** Drops what a process keeps in statics: the broadcast receivers and the registry of cache maps. */
	private static void newProcess() throws ReflectiveOperationException {
		// Clearing the singleton makes the next getInstance build a new manager with no registered
		// receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// With the registry gone, the next service cannot find a map still held in memory.
		Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
		cacheMaps.setAccessible(true);
		cacheMaps.set(null, null);
	}

	@After
	public void tearDown() {
		// The latch is released after destroy so no handler thread is still waiting when the
		// server stops with no delay.
		controller.destroy();
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void startCacheService() {
		// Only create() is called; switchToFile starts the work it needs, which runStartedServices
		// then handles.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.switchToFile(CACHE_FILE);
		runStartedServices();
	}

	/** Runs each service started so far (the downloader, the cache loader, saver and updater). */
	private void runStartedServices() {
		shadowOf(getMainLooper()).idle();
		Intent intent;
		// Loops until nothing is queued, because handling one intent may start another;
		// getNextStartedService removes each intent it returns.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())) {
				// onHandleIntent runs on the test thread, so each download has finished before the
				// next intent is taken; intents for other classes are dropped.
				Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioCacheUpdater.class.getName())) {
				Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
			}
			// Delivers the broadcasts and posted work produced by the intent just handled.
			shadowOf(getMainLooper()).idle();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries 10 ms apart, about five seconds; the looper is idled on each try so
		// broadcasts from worker threads reach their receivers.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void download(String url) {
		// The request must be accepted and marked QUEUED before any started service runs.
		assertTrue(service.download(url, false));
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(url));
		runStartedServices();
	}

	@Test
	public void downloadAndPlayCachesTheFileThenSendsThePlayIntent() throws Exception {
		String url = url("episode1.mp3");
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// the progress notification as AudioCacheService leaves it on each progress broadcast
		List<Notification> progress = new ArrayList<>();
		// Must match the downloader's progress action and default category, or no progress
		// notification is captured.
		IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Saves the notification as it stands on each broadcast, so the test can check the
				// final state.
				progress.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification));
			}
		}, filter);
		assertTrue(service.downloadFile(url, false, true, play));
		runStartedServices();

		// After a full download the last progress reads 50000 of 50000.
		Notification last = progress.get(progress.size() - 1);
		assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));
		assertTrue(service.hasCachedFile(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		// The first recorded broadcast is the play intent, sent once the file is cached.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void theCacheMapSurvivesARestart() throws Exception {
		String url = url("episode2.mp3");
		download(url);
		// Handles whatever the destroyed service started before the statics are cleared, so the
		// restarted service has to load the map from the file.
		controller.destroy();
		runStartedServices();
		newProcess();

		startCacheService();
		assertTrue(service.hasCachedFile(url));
		assertTrue(new File(service.getFilePath(url)).exists());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));
	}

	@Test
	public void aSecondDownloadOfACachedFileEndsTheForegroundNotification() throws Exception {
		String url = url("episode1.mp3");
		download(url);
		// A request for a file already cached is accepted, and the download notification is gone
		// afterwards.
		assertTrue(service.downloadFile(url, false, false, null));
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheEntry() throws Exception {
		String url = url("episode3.mp3");
		download(url);
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		assertTrue(service.deleteCachedFile(url));
		// Polls, because the cached flag may clear only after deleteCachedFile has returned.
		waitFor(() -> !service.hasCachedFile(url));
		assertFalse(file.exists());
		// The entry stays in the map with READY status.
		assertEquals(CacheItem.CacheStatus.READY, service.getStatus(url));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String url = url("slow.mp3");
		AtomicInteger cancelled = new AtomicInteger();
		IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cancelled.incrementAndGet();
			}
		}, filter);
		assertTrue(service.download(url, false));
		// Runs through the service lifecycle as start id 1, so the request runs apart from the
		// test thread, which would otherwise wait in the slow handler.
		ServiceController<FileDownloader> downloader = Robolectric
				.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Cancelling before the server holds the request would not test a running download.
		assertTrue(requestArrived.await(5, TimeUnit.SECONDS));

		service.cancelDownload(url);
		// The cancel request that cancelDownload started reaches the downloader as start id 2.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();
		// the downloader stops itself once its last request, the cancel, is handled
		waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
		downloader.destroy();
		// The test expects two CANCELLED broadcasts before it checks the state.
		waitFor(() -> cancelled.get() == 2);

		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(url));
		assertFalse(service.hasCachedFile(url));
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void cancelLetsTheQueuedDownloadsFinish() throws Exception {
		String slow = url("slow.mp3");
		String next = url("episode2.mp3");
		assertTrue(service.download(slow, false));
		assertTrue(service.download(next, false));
		ServiceController<FileDownloader> downloader = Robolectric
				.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The second download is queued as start id 2 behind the blocked one.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(requestArrived.await(5, TimeUnit.SECONDS));

		service.cancelDownload(slow);
		// The cancel arrives as start id 3, after both downloads.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		// the system destroys a downloader that stopped itself
		if (shadowOf(downloader.get()).isStoppedBySelf()) downloader.destroy();
		release.countDown();
		// Once released, the queued download must still finish, and the downloader stops itself
		// only after id 3.
		waitFor(() -> service.getStatus(next) == CacheItem.CacheStatus.DOWNLOADED);
		waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
		shadowOf(getMainLooper()).idle();
		downloader.destroy();

		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(slow));
		assertTrue(new File(service.getFilePath(next)).exists());
	}

	@Test
	public void onlyTheFileNowPlayingKeepsAPlayStatus() {
		// Setting PLAYING on a second url turns the first url's STREAMING into STOPPED.
		service.setStatus(url("episode1.mp3"), CacheItem.CacheStatus.STREAMING);
		service.setStatus(url("episode2.mp3"), CacheItem.CacheStatus.PLAYING);
		assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus(url("episode1.mp3")));
		assertEquals(CacheItem.CacheStatus.PLAYING, service.getStatus(url("episode2.mp3")));
	}

	@Test
	public void aMissingFileEndsInError() {
		String url = url("missing.mp3");
		download(url);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url));
		// A 404 leaves no file on disk.
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void anUnreachableHostEndsInError() throws Exception {
		int port;
		// Binds a free port and closes it at once, so nothing listens there and the connection is
		// normally refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/episode.mp3";
		download(url);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url));
	}
}
