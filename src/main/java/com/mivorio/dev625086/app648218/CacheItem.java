package com.mivorio.dev625086.app648218;

/**
 * One entry of the audio cache: the episode's key (its URL), the name of the file it is
 * downloaded to, whether that file is there (flagged), the download or playback status, the
 * saved play position and the file's size.
 */
public class CacheItem {

	/**
	 * The cache status of an episode. Broadcast and stored by name().
	 */
	public enum CacheStatus {
		/** Not in the cache. */
		NONE,
		/** Known, nothing going on. */
		READY,
		/** Waiting for its download to start. */
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		/** Played from its downloaded file. */
		PLAYING,
		/** Played from its URL. */
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem(null, null);

	public final String key;
	public String fileName;
	public boolean flagged;
	public CacheStatus status = CacheStatus.NONE;
	/** Saved play position in ms. */
	public int progress;
	/** Bytes of the downloaded file, -1 when unknown. */
	public int fileSize = -1;

	public CacheItem(String key, String fileName) {
		this.key = key;
		this.fileName = fileName;
	}

	/**
	 * The entry standing for "not in the cache" (status NONE). Always the same instance.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
