/*
 * Marks one downloaded episode in a named cache file for each SET_DOWNLOADED request, on the
 * IntentService worker thread, after onStartCommand has gone foreground. If a map is registered
 * with AudioCacheService, it is changed in place, so its status listener hears DOWNLOADED.
 * Otherwise the file is read, or a new empty map is started, just for this write.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, its file at PATH) in the cache file AUDIO_CACHE_FILENAME that
 * is not the service's current one: in its registered map, else in the file itself. Then it
 * broadcasts SAVED or ERROR with the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setContentTitle(getString(R.string.status_saving_cache)).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String cacheFileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.PATH");
		String result = "ERROR";
		// Any other action, or a missing cache file name, key or path, gives ERROR and changes
		// nothing.
		if ("com.mivorio.dev625086.app648218.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& cacheFileName != null && cacheFileName.length() > 0 && key != null && path != null) {
			try {
				File file = getFileStreamPath(cacheFileName);
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
				if (cacheMap == null) {
					cacheMap = file.exists() ? AudioCacheMap.readFrom(file)
							: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				// Only the file's name is kept, e.g. "ab12_ep.mp3" from ".../audio/ab12_ep.mp3".
				// getFilePath later rebuilds the path from the cache directory, so the download
				// must lie there.
				cacheMap.setFileName(key, new File(path).getName());
				cacheMap.setFileFlag(key, true);
				cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// The whole map is written back, the registered one included. A failure to read or
				// write the file ends in ERROR.
				cacheMap.writeTo(file);
				result = "SAVED";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev625086.app648218.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied, so receivers get KEY, PATH and the autoplay
		// extras back unchanged.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
