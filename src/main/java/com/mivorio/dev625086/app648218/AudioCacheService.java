/*
 * Keeps an in-memory audio cache map for the selected cache file and hands the long-running work
 * to other services through intents: FileDownloader fetches files, AudioCacheLoader reads or
 * merges cache files, AudioCacheSaver writes them, and AudioCacheUpdater records downloads made
 * for a cache file that is no longer current. Clients call the public methods or send actions to
 * onStartCommand, and the four inner receivers turn the result broadcasts into map updates and
 * AudioCache broadcasts. The static cacheMaps registry lets the saver and loader reach a map by
 * file name alone. A foreground notification is held while downloads are pending, and the last
 * release saves any changes newer than the last completed save.
 */
package com.mivorio.dev625086.app648218;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSource {

	/**
	 * Shifting 2 left by nine bits gives 1024, the size passed to every AudioCacheMap this service
	 * creates.
	 */
	private final static int DEFAULT_CACHE_SIZE = 2 << 9;

	/**
	 * Static, so it outlives one service instance and is shared by everything in the process; it
	 * is null until the first registerCacheMap call, which is why getCacheMap checks for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Keys of downloads that were started or reported as downloading and have not yet finished. It
	 * is created lazily and set back to null whenever it becomes empty, so isPendingDownload
	 * treats null as an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloader results tagged with this name are accepted even when their key is not in
	 * cacheMap; it stays empty until selectCacheFile sets a name.
	 */
	private String currentFileName = "";
	/**
	 * Guards startSaving against starting a second save of the same name; each saver result
	 * handler resets it to "" once the matching save ends.
	 */
	private String savingFileName;
	/**
	 * startLoader skips a name equal to this one, and loader results are acted on only when their
	 * name matches it.
	 */
	private String loadingFileName;
	/**
	 * A load deferred until the running save ends: every saver result handler starts it and then
	 * clears it, and startLoader also clears it when it starts that name directly.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Set to the current time on every status change and after a load or merge; hasPendingChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Copied from savingStartTime, not the finish time, when a save succeeds. For example, a save
	 * that starts at 100 and finishes at 200 with a change at 150 leaves 100 < 150, so that change
	 * still counts as unsaved.
	 */
	private long lastSaveTime;
	private long savingStartTime;
	LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of holds on the foreground notification: each downloadFile call that is not already
	 * pending adds one, and each finished pending download removes one. It is clamped at zero.
	 */
	private int foregroundCount;
	/**
	 * Optional listener that receives each status change after the broadcast; when null the
	 * forwarding step is skipped.
	 */
	private CacheSource.StatusListener statusListener;

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Given to every map this service creates or adopts, so a file the map deletes is reported as
	 * a DELETED broadcast, and a failed deletion as an ERROR carrying the path.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String key, String filePath, boolean result) {
			if(result) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Java runs field initializers in textual order, and this one comes after deleteListener, so
	 * the listener is already set here. statusCallback is declared later, so it is attached in
	 * onCreate instead.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	/**
	 * Stamping lastChangeTime first is what makes hasPendingChanges true, so later saveIfChanged
	 * calls write the change.
	 */
	private CacheSource.StatusListener statusCallback = new CacheSource.StatusListener() {
		@Override
		public final void onStatusChanged(String fileKey, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(fileKey, status);
			if(statusListener != null) statusListener.onStatusChanged(fileKey, status);
		}
	};

	/**
	 * Every call re-posts under the same notification id, so repeated holds update one
	 * notification rather than adding new ones.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamping to zero lets an extra release leave the count at zero, so the next hold brings it
	 * to exactly one. The final release saves pending changes before the notification is removed;
	 * the receivers repeat this same sequence inline.
	 */
	private void releaseForeground() {
		foregroundCount--;
		if(foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * With a live instance the save runs directly. Otherwise a SAVE_CACHE intent with
	 * ONLY_IF_CHANGED set starts the service, and onStartCommand saves the current file only when
	 * hasPendingChanges is true.
	 */
	static void requestSaveCache(Context context, AudioCacheService service) {
		if(service != null) {
			service.saveIfChanged();
			return;
		}
		Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.ONLY_IF_CHANGED", true);
		context.startService(intent);
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry, and a map registered under an
	 * existing name replaces the old one.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps != null) {
				if(cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Flags the name in the private "AudioCacheService" preferences so that mergeCacheFile stops
	 * asking for it again. apply() writes asynchronously, so the flag is visible in memory at once
	 * but may reach disk later.
	 */
	private static void markNotFound(Context context, String fileName) {
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if(spe != null) {
					spe.putBoolean("notfound_" + fileName, true);
					spe.apply();
				}
			}
		}
	}

	/**
	 * Skips the call when the name is empty, the map is null, or that name is already being saved.
	 * The map is registered before the saver starts because the intent carries only the name. The
	 * start time is taken before the saver runs so it can later become lastSaveTime.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			String cacheMapKey = fileName;
			registerCacheMap(cacheMapKey, cacheMap);
			saverIntent.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", cacheMapKey);
			savingFileName = cacheMapKey;
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * With no registered map for the name, a fresh empty map becomes current, is registered, and
	 * the loader is started to fill it; the loader's LOADED result calls this again with
	 * reuseCache true. With a registered map, the listeners are attached first so its status
	 * changes reach this service. When reuseCache is true and the map is a different object, the
	 * current map's entries are merged into it before it replaces cacheMap.
	 */
	private void selectCacheFile(String fileName, boolean reuseCache) {
		AudioCacheMap cm = getCacheMap(fileName);
		if(cm == null) {
			cm = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			cacheMap = cm;
			cacheMap.statusListener = statusCallback;
			registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			cm.deleteListener = deleteListener;
			cm.statusListener = statusCallback;
			if(reuseCache && cacheMap != null && cm != cacheMap) {
				cm.merge(cacheMap);
			}
			cacheMap = cm;
		}
		currentFileName = fileName;
	}

	/**
	 * Returns null for a null or empty name, or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		return (fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null);
	}

	/**
	 * Saves the current file with the current map only when a change is newer than the last
	 * completed save; an empty currentFileName makes startSaving do nothing.
	 */
	private void saveIfChanged() {
		if(hasPendingChanges()) {
			long timeStamp = System.currentTimeMillis();
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * LocalBroadcastManager delivers only to receivers registered in this app process.
	 */
	private void broadcastAlreadyInCache(String from, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses a strict comparison, so a change stamped in the same millisecond the last successful
	 * save started counts as saved.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and shared. setContentText and setProgress change the builder itself, so each
	 * later build() carries the last values set. The channel id matches the channel created in
	 * onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Uses the current map whatever name is passed; switchToFile calls this with the old name
	 * before it replaces cacheMap.
	 */
	private void saveFile(String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * Set semantics ignore a key that is added twice, for example by downloadFile and again by the
	 * DOWNLOADING broadcast.
	 */
	private void addPendingDownload(String from) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from);
	}

	/**
	 * Returns -1 when no map is set.
	 */
	@Override
	public final int getSavedPosition(String fileKey) {
		return (cacheMap != null ? cacheMap.getSavedPosition(fileKey) : -1);
	}

	public final void setProgressAndStatus(String fileKey, int progress, final CacheItem.CacheStatus status) {
		if(cacheMap != null) cacheMap.setProgressAndStatus(fileKey, progress, status);
	}

	public final void setStatus(String fileKey, CacheItem.CacheStatus status) {
		if(cacheMap != null) cacheMap.setStatus(fileKey, status);
	}

	/**
	 * Sends the status as its enum name string, so receivers must convert it back with
	 * CacheItem.CacheStatus.valueOf or compare names.
	 */
	final void broadcastStatusChanged(String key, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when a client binds
	 * again after every client has unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Never forces a re-download and passes no autoplay PendingIntent.
	 */
	public final boolean download(String key, boolean autoplay) {
		return downloadFile(key, false, autoplay, null);
	}

	/**
	 * Each bind gets a new ServiceBinder built with this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String fileKey) {
		return (cacheMap != null ? cacheMap.getStatus(fileKey) : CacheItem.CacheStatus.NONE);
	}

	/**
	 * Returns true when the key is already pending (without taking another hold), when its cached
	 * file exists, or when a download was started. It returns false for a null or empty key, no
	 * map, or storage that is not writable.
	 */
	public final boolean downloadFile(String key, boolean forceDownload, boolean autoplay, PendingIntent autoPlay) {
		if(isPendingDownload(key)) {
			return true;
		}
		// Every request that is not already pending adds one to foregroundCount, including
		// requests that then find the file cached or storage unavailable. Requests that start no
		// download take it back down before returning; otherwise the DOWNLOADED, CANCELLED and
		// ERROR handlers do.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		boolean success = false;
		if(cacheMap != null && key != null && key.length() > 0) {
			// An entry whose file is gone from disk falls through and is downloaded again;
			// forceDownload skips this check entirely.
			if(!forceDownload && cacheMap.hasCachedFile(key)) {
				String filePath = cacheMap.getFilePath(key);
				File file = new File(filePath);
				if(file.exists()) {
					cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, filePath);
					releaseForeground();
					return true;
				}
			}
			if(StorageUtils.isExternalStorageWritable()) {
				cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
				// The mkdirs result is ignored, since it returns false both when the directory
				// already exists and when creation fails.
				new File(cacheMap.getCacheDirectory()).mkdirs();
				String cacheFileName = cacheMap.createFileName(key);
				// The new name is stored before the intent is built, so getFilePath(key) below
				// resolves to the new target file.
				cacheMap.setFileName(key, cacheFileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("com.mivorio.dev625086.app648218.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", autoplay);
				// Tags the request with the current cache file so the receiver can tell results
				// meant for this map from those that must go to the updater after a switch.
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.TIMESTAMP", System.currentTimeMillis());
				
				if(autoPlay != null) {
					intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoPlay);
				}
				intent.putExtra("com.mivorio.dev625086.app648218.extra.OVERWRITE", false);
				ArrayList<String> notAcceptable = new ArrayList<String>();
				notAcceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev625086.app648218.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable);
				startService(intent);
				success = true;
				// Recorded only after the service start is requested; from here on, a second
				// request for the same key returns true at once.
				addPendingDownload(key);
			}
		}
		if(!success) releaseForeground();
		return success;
	}

	/**
	 * Returns an empty string when no map is set.
	 */
	public final String getCacheDirectory() {
		return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
		
	}

	final void broadcastDeleted(String from, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setFileFlag(String fileKey, boolean fileFlag) {
		if(cacheMap != null) cacheMap.setFileFlag(fileKey, fileFlag);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners get only the fact of an
	 * error.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each action applies only when its key is tagged with the current cache file or already
	 * exists in cacheMap. cacheMap is used without a null check, and onDestroy unregisters this
	 * receiver before it sets cacheMap to null.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String cacheFileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.AUDIO_CACHE_FILENAME");

			boolean currentCacheFile = cacheFileName != null && cacheFileName.equals(currentFileName);
			
			if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				// When the result is tagged with the current file, short-circuit evaluation skips
				// the isInCache lookup.
				if(from != null && from.length() > 0 && 
						(currentCacheFile || cacheMap.isInCache(from))) {
					String toPath = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.TO_PATH");
					cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
					// The key is recorded as pending even if this instance did not start the
					// download, so the terminal handlers below treat it as pending.
					addPendingDownload(from);
					broadcastDownloading(from, toPath);
				}
			}
			if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(currentCacheFile || cacheMap.isInCache(from)) {
						String toPath = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.TO_PATH");
						// The file flag is set before the status, so a listener reacting to
						// DOWNLOADED already sees the file as present.
						cacheMap.setFileFlag(from, true);
						cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
						if(autoPlay) {
							// Sent only when AUTOPLAY is true; a PendingIntent that was already
							// cancelled is ignored.
							PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT");
							if(pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the key is removed, because isPendingDownload would return
						// false after removal.
						boolean isPending = currentCacheFile || isPendingDownload(from);
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(from, toPath);
						// Repeats releaseForeground's logic: drop one hold, and at zero save
						// pending changes and remove the notification.
						if(isPending) {
							foregroundCount--;
							if(foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads for another cache file are recorded by the updater
					if(!currentCacheFile) {
						// A key that also exists in the current map reaches this block too, so
						// both the current map and the updater record the download.
						String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.TO_PATH");
						if(cacheFileName != null && cacheFileName.length() > 0 && from != null && from.length() > 0 && path != null && path.length() > 0) {
							final Intent updaterIntent = new Intent("com.mivorio.dev625086.app648218.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
									getApplicationContext(), AudioCacheUpdater.class);
							// Copies every downloader extra, including the autoplay flag and
							// PendingIntent, so AudioCacheUpdater can return them in its SAVED
							// broadcast; KEY and PATH are then added explicitly.
							if(intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.mivorio.dev625086.app648218.extra.KEY", from);
							updaterIntent.putExtra("com.mivorio.dev625086.app648218.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCacheFile || cacheMap.isInCache(from))) {
					long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.TO_PATH");
					// Keeps the text after the last separator, trying '/' before '\':
					// "/d/cache/a1.mp3" gives "a1.mp3", and a path with neither separator is shown
					// whole.
					String fileName = "";
					if(path != null) {
						fileName = path;
						int last = fileName.lastIndexOf('/');
						if(last < 0) last = fileName.lastIndexOf('\\');
						if(last >= 0) fileName = fileName.substring(last + 1);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total, (int) progress, false).build();
					// Posting under the foreground notification's id updates that same
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCacheFile || cacheMap.isInCache(from))) {
					cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);
					// The hold is released only for results of the current file or keys known to
					// be pending, the same rule the DOWNLOADED branch uses.
					if(currentCacheFile || isPendingDownload(from)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCacheFile || cacheMap.isInCache(from))) {
					cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);
					String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0) {
						// With a message, the text goes out through the one-argument
						// broadcastErrorMessage; without one, the generic ERROR is sent.
						broadcastErrorMessage(message);
					} else {
						broadcastError();
					}
					if(currentCacheFile || isPendingDownload(from)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Skips null, empty or already-loading names. Clearing pendingLoadFileName here prevents a
	 * finished save from starting the same load a second time.
	 */
	final void startLoader(String fileName) {
		if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		if(fileName.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	/**
	 * MERGE_AND_DELETE selects between two modes: merging a loaded cache file into the current
	 * one, or adopting a loaded map for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				boolean done = false;
				if(fileName != null && fileName.length() > 0) {
					if(intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.MERGE_AND_DELETE", false)) {
						// merge the current entries into the loaded map, then drop the loaded file
						if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// Does nothing unless the loader has registered a map under the loaded
							// name; done stays false in that case and no LOADED broadcast is sent.
							AudioCacheMap cm = getCacheMap(fileName);
							if(cm != null) {
								cm.deleteListener = deleteListener;
								cm.statusListener = statusCallback;
								if(cm != cacheMap && cacheMap != null) {
									cm.merge(cacheMap);
								}
								cacheMap = cm;
								// The merged map is registered under the current name, so the next
								// save writes the combined entries to the current file.
								registerCacheMap(currentFileName, cacheMap);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the loaded cache file is kept.
								File cacheFile = getFileStreamPath(fileName);
                                String absolutePath = cacheFile.getAbsolutePath();
								if(cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCompleteListener() {
										@Override
										public final void onDeleteComplete(boolean success) {
											// the result is not used
										}
									}).execute(absolutePath);
								}
								// Flagged even when the file did not exist, so mergeCacheFile will
								// not request this name again.
								markNotFound(AudioCacheService.this, fileName);
								// Removing the old registry entry drops the merged map's second
								// name, leaving it reachable only under currentFileName.
								if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								done = true;
							}
						}
						if(done) {
							// Bumping the change time makes the merged result count as unsaved, so
							// the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						
					} else {
						// Only a result for the current file is applied. reuseCache true merges
						// entries recorded while the load was running into the loaded map.
						if(fileName.equals(currentFileName)) {
							selectCacheFile(fileName, true);
							if(fileName.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			if("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				// In merge mode a missing file only sets the not-found flag; no error is
				// broadcast.
				if(intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			if("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			// Errors from merge requests are not broadcast; only a failed load of the name being
			// loaded is reported.
			if("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if (!intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.MERGE_AND_DELETE", false) &&
					fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every outcome clears savingFileName and starts any deferred load. Only SAVED advances
	 * lastSaveTime, so after a cancel or error the changes remain pending and the next
	 * saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev625086.app648218.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					// For example, a save started at 100 while the last change is at 90 leaves 90
					// > 100 false, so no changes are pending.
					lastSaveTime = savingStartTime;
					broadcastSaved(fileName);
					savingFileName = "";
					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			if("com.mivorio.dev625086.app648218.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			if("com.mivorio.dev625086.app648218.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Two-argument form: the message goes into ERROR_MESSAGE and the affected key into FILE.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String from, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Finishes downloads that FileDownloaderReceiver passed to AudioCacheUpdater. Only keys known
	 * to be pending release a foreground hold, and only SAVED sends a DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev625086.app648218.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.KEY");
				if(from != null && from.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.PATH");

					// Uses the autoplay extras the downloader receiver copied into the updater
					// intent.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
					if(autoPlay) {
						PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT");
						if(pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Read before removal for the same reason as in the downloader receiver;
					// DOWNLOADED is broadcast whether or not the key was pending.
					boolean isPending = isPendingDownload(from);
					if(isPending) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(from, toPath);
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(from, toPath);
					}
				}
			}
			if("com.mivorio.dev625086.app648218.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.KEY");
				if(from != null && from.length() > 0) {
					if(isPendingDownload(from)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if("com.mivorio.dev625086.app648218.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.KEY");
				if(from != null && from.length() > 0) {
					if(isPendingDownload(from)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * False for a null key or when no download is pending.
	 */
	final boolean isPendingDownload(String from) {
		return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
	}

	/**
	 * fileName must be non-null, since length() is called first; empty names, names flagged not
	 * found, and the current file are all skipped. The loader's result is handled by the
	 * MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
	 */
	public final void mergeCacheFile(String fileName) {
		if (fileName.length() > 0) {
			boolean isNotFound = false;
			if(fileName != null && fileName.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(sp != null) {
					isNotFound = sp.getBoolean("notfound_" + fileName, false);
				}
			}
			if(isNotFound) return;
			boolean currentFile = fileName.equals(currentFileName);
			if(!currentFile) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", fileName);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * One-argument form: the text goes into the FILE extra, and no ERROR_MESSAGE extra is set.
	 */
	private void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app648218.extra.FILE", message);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * fileName must be non-null. The same name returns at once. With no current name, the new file
	 * is adopted with reuseCache true, keeping existing entries. Otherwise the current map is
	 * registered and saved under the old name before switching without reuse, so for example
	 * switching "a" to "b" leaves a's entries in "a" and out of "b".
	 */
	public final void switchToFile(String fileName) {
		if (fileName.length() > 0) {
			if(cacheMap != null) {
				if(fileName.equals(currentFileName)) return;
				if(currentFileName == null || currentFileName.length() <= 0) {
					selectCacheFile(fileName, true);
					return;
				}
				AudioCacheService.registerCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}
			selectCacheFile(fileName, false);
		}
	}

	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING keys. The downloader's CANCELLED broadcast
	 * then sets the status and releases the hold in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fileName) {
		if(cacheMap != null &&
				fileName != null && fileName.length() > 0) {
			CacheItem.CacheStatus status = cacheMap.getStatus(fileName);
			if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev625086.app648218.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", fileName);
				intent.putExtra("com.mivorio.dev625086.app648218.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev625086.app648218.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the map claims a file for the key, before the asynchronous delete
	 * finishes; the outcome arrives later as DELETED or an error broadcast.
	 */
	public final boolean deleteCachedFile(String fileName) {
		if(cacheMap != null &&
				fileName != null && fileName.length() > 0 &&
				StorageUtils.isExternalStorageWritable() &&
				cacheMap.hasCachedFile(fileName)) {
			final String filePath = cacheMap.getFilePath(fileName);
			if(filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if(file.exists()) {
					// Captured so the callback updates the map that held the file, even if
					// switchToFile changes cacheMap before the delete completes.
					final AudioCacheMap cm = cacheMap;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCompleteListener() {
						@Override
						public final void onDeleteComplete(boolean success) {
							if(success) {
								cm.setFileFlag(fileName, false);
								// The entry is kept with status READY and only its file flag is
								// cleared, so the key stays known to the cache.
								cm.setStatus(fileName, CacheItem.CacheStatus.READY);
								broadcastDeleted(fileName, filePath);
							} else {
								broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});

					task.execute(filePath);

				} else {
					// A file already gone from disk is simply unflagged, with no broadcast.
					cacheMap.setFileFlag(fileName, false);
					cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Each accessor below returns a neutral default (empty item, false or "") when no map is set.
	 */
	public final CacheItem getCacheItem(String fileName) {
		return cacheMap != null ? cacheMap.getCacheItem(fileName) : CacheItem.empty();
	}

	public final boolean isInCache(String fileName) {
		return cacheMap != null ? cacheMap.isInCache(fileName) : false;
	}

	public final boolean hasCachedFile(String fileName) {
		return cacheMap != null ? cacheMap.hasCachedFile(fileName) : false;
	}

	public final String getFilePath(String fileName) {
		return cacheMap != null ? cacheMap.getFilePath(fileName) : "";
	}

	public final String getCachedFileName(String fileName) {
		return cacheMap != null ? cacheMap.getCachedFileName(fileName) : "";
	}

	/**
	 * The channel uses low importance and stays hidden on the lock screen. The status callback is
	 * attached here because its field is initialized after cacheMap. Each receiver is registered
	 * once, and registering the saver and loader receivers resets their in-progress names.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// A map that is null or the shared EMPTY instance is replaced by a fresh one, so the
		// delegating methods always have a real map to write to.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		cacheMap.statusListener = statusCallback;
		
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
			// An intent that carries categories matches only if the filter lists each of them, so
			// DEFAULT is added to every filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev625086.app648218.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered before cacheMap is set to null so no handler runs against a null
	 * map. The save runs while the map still exists.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if(cacheMap != null) {
			// The map can stay reachable through the static registry, so its listeners are
			// detached to stop it calling into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every action is handled synchronously on the main thread; START_NOT_STICKY tells the system
	 * not to recreate the service after it is killed unless new intents are delivered.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if("com.mivorio.dev625086.app648218.AudioCache.action.START".equals(action)) {
			// nothing to do
		}
		else if("com.mivorio.dev625086.app648218.AudioCache.action.SAVE_CACHE".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
			// With no FILENAME extra, the current file is used; when that is empty too,
			// startSaving ignores the request.
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasPendingChanges()) saveFile(fileName);
		}
		else if("com.mivorio.dev625086.app648218.AudioCache.action.LOAD_CACHE".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoader(fileName);
		}
		else if("com.mivorio.dev625086.app648218.AudioCache.action.SET_ITEM".equals(action)) {
			// nothing to do
		}
		else if("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT");
			// OVERWRITE is passed as forceDownload, so an existing cached file is downloaded
			// again.
			downloadFile(url, overwrite, autoplay, autoplayIntent);
		}
		else if("com.mivorio.dev625086.app648218.AudioCache.action.DELETE".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
			deleteCachedFile(url);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Does nothing when no map is set.
	 */
	public final void setProgress(String fileKey, int progress) {
		if(cacheMap != null) cacheMap.setProgress(fileKey, progress);
	}
}
