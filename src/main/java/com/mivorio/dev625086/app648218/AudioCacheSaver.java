/*
 * Saves one registered cache map per request. onStartCommand puts the service in the foreground
 * before the request is queued. Then onHandleIntent, on the IntentService worker thread, looks up
 * the map by FILENAME, writes it with AudioCacheMap.writeTo to the private file of the same name,
 * and reports the result word in a local broadcast.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to the app's private
 * file of that name and broadcasts SAVED or ERROR with the FILENAME. It is started as a foreground
 * service, so the save finishes even when the app goes away.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On Android O and later, the "audio_cache" notification channel must already exist for
		// this notification to be shown.
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setContentTitle(getString(R.string.status_saving_cache)).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// If no map is registered under that name, the result is ERROR and the file is not
		// touched.
		if (cacheMap != null) {
			try {
				cacheMap.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev625086.app648218.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
