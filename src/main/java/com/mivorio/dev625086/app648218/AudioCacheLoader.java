/*
 * Handles each load request in turn on the IntentService worker thread. It reads the named private
 * file with AudioCacheMap.readFrom, passes the map to AudioCacheService.registerCacheMap and
 * reports the outcome as a local broadcast whose action ends in the result word.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
		// Stays ERROR for a null or empty FILENAME and for a file that cannot be read or parsed.
		// An unknown status name in the file arrives as IllegalArgumentException.
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0) {
			File file = getFileStreamPath(fileName);
			if (!file.exists()) {
				result = "FILE_NOT_FOUND";
			} else {
				try {
					AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(file));
					result = "LOADED";
				} catch (IOException | JSONException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev625086.app648218.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev625086.app648218.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only passed back, false when absent, for the receiver to act on.
		broadcast.putExtra("com.mivorio.dev625086.app648218.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
