/*
 * Keeps one CacheItem per URL in an insertion-ordered LinkedHashMap whose removeEldestEntry
 * enforces maxSize and deletes the evicted entry's file. The setters create a missing entry
 * through item(), so any write can evict the oldest entry. setStatus keeps at most one entry in a
 * play status and notifies statusListener once the lock is released. Entries round-trip through a
 * JSON array: writeTo goes through a temporary file, and readFrom builds a map sized by
 * AudioCacheService.getDefaultCacheSize().
 */
package com.mivorio.dev625086.app648218;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: for each remote file, keyed by its URL, a CacheItem with the name of its local
 * copy in the cache directory, its status, whether the copy is there (the file flag) and the
 * saved play position. It holds at most maxSize entries; past that the oldest entry is dropped and
 * its file deleted, which deleteListener hears of. Status changes are told to statusListener.
 * The methods are synchronized, as the screens' background tasks call them too.
 */
class AudioCacheMap {

	/** A map that is never used: the service replaces it with a real one. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface FileDeleteListener {
		void onFileDeleted(String key, String filePath, boolean result);
	}

	FileDeleteListener deleteListener;
	CacheSource.StatusListener statusListener;
	private final int maxSize;
	private final Map<String, CacheItem> items;

	AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// The map is in insertion order, not access order: updating an existing key never moves
		// it, so the eldest entry is always the first key that was put.
		this.items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With maxSize 3, a fourth new key makes the size 4 and the
				// first key is dropped. With maxSize 0, every new entry is removed right after its
				// put.
				if (size() <= AudioCacheMap.this.maxSize) return false;
				dropFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void dropFile(String key, CacheItem item) {
		// The entry leaves the map either way. The listener hears only of a delete that was
		// actually attempted.
		if (item.fileName == null || item.fileName.length() == 0) return;
		File file = new File(getCacheDirectory(), item.fileName);
		if (!file.exists()) return;
		boolean result = file.delete();
		if (deleteListener != null) deleteListener.onFileDeleted(key, file.getPath(), result);
	}

	/** The directory of the downloaded files, in the app's folder on external storage. */
	String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized boolean isInCache(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	void setStatus(String key, CacheItem.CacheStatus status) {
		// Keys are gathered under the lock and reported after it, so listener code never runs
		// while holding this map's monitor.
		List<String> stopped = new ArrayList<String>();
		synchronized (this) {
			CacheItem item = item(key);
			// An unchanged status notifies no one. The entry is still created first, so
			// setStatus(key, NONE) on an unknown key adds that key.
			if (item.status == status) return;
			item.status = status;
			// One file plays at a time: the one that played before counts as stopped.
			if (isPlayStatus(status)) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					if (!entry.getKey().equals(key) && isPlayStatus(entry.getValue().status)) {
						entry.getValue().status = CacheItem.CacheStatus.STOPPED;
						stopped.add(entry.getKey());
					}
				}
			}
		}
		CacheSource.StatusListener listener = statusListener;
		if (listener == null) return;
		// Entries that were stopped are reported first, then key. E.g. with A PLAYING,
		// setStatus(B, STREAMING) stores A as STOPPED and reports (A, STOPPED), then (B,
		// STREAMING).
		for (String other : stopped) listener.onStatusChanged(other, CacheItem.CacheStatus.STOPPED);
		listener.onStatusChanged(key, status);
	}

	/**
	 * PAUSED counts as playing, so starting another episode stops a paused one.
	 */
	private static boolean isPlayStatus(CacheItem.CacheStatus status) {
		return status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING
				|| status == CacheItem.CacheStatus.PAUSED;
	}

	/** The saved play position of the file, 0 if none. */
	synchronized int getSavedPosition(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : 0;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	synchronized void setFileFlag(String key, boolean flag) {
		item(key).flagged = flag;
	}

	/** Whether the entry's file is flagged as downloaded. */
	synchronized boolean hasCachedFile(String key) {
		CacheItem item = items.get(key);
		// This also needs a non-empty fileName: a flagged entry without a name counts as not
		// cached.
		return item != null && item.flagged && item.fileName != null && item.fileName.length() > 0;
	}

	synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	synchronized String getCachedFileName(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	/**
	 * The path of the entry's file; for a name that is not a key (a CacheItem's fileName), the
	 * path of that name in the cache directory.
	 */
	synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// E.g. a known URL gives <cache dir>/<its fileName>, while getFilePath("abc.mp3") with no
		// such key gives <cache dir>/abc.mp3. An entry without a file name gives "".
		String name = item != null ? item.fileName : key;
		return name != null && name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
	}

	/** A local name for the file at url: its own name, after a hash of the whole URL. */
	String createFileName(String url) {
		// toHexString treats the hash as unsigned, so a hash of -1 gives the prefix "ffffffff".
		// The prefix keeps apart two URLs that end in the same file name.
		return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
	}

	/** Takes in the entries of other; they replace entries of the same key. */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// Other's entries are copied under its own lock, then put under this one, and both locks
		// are never held together. So two maps merging into each other cannot deadlock. The
		// CacheItem objects are shared, not copied, so later changes made through either map show
		// in both.
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	private synchronized JSONArray toJson() {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// JSONObject.put with a null value removes the key, so a null fileName is not
				// written and reads back as "".
				array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
						.put("status", item.status.name()).put("flagged", item.flagged)
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array;
	}

	/** Adds the entries of array, as written by toJson. */
	private synchronized void readJson(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o == null) continue;
			CacheItem item = new CacheItem();
			item.fileName = o.optString("fileName", "");
			// valueOf throws IllegalArgumentException for a name that is not a constant. This
			// aborts the read with the earlier entries already added.
			item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
			item.flagged = o.optBoolean("flagged");
			item.progress = o.optInt("progress");
			// Entries are put in array order, so eviction order survives a round trip. An array
			// longer than maxSize evicts its first entries while reading and deletes their files.
			// A missing key becomes "".
			items.put(o.optString("key"), item);
		}
	}

	/** Writes the entries to file, through a temporary file beside it, so file is always whole. */
	void writeTo(File file) throws IOException {
		// If the rename fails, the temporary file is deleted and the previous file is left as it
		// was.
		File temp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(temp)) {
			out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	/** A map of the entries in file, as written by writeTo. */
	static AudioCacheMap readFrom(File file) throws IOException, JSONException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
		}
		map.readJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
		return map;
	}
}
