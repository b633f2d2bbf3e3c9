/*
 * Holds the mutable state of one cached episode in public fields, which AudioCacheMap reads,
 * changes and writes to its JSON file. CacheStatus gives each state the string resource of its
 * label.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;

/**
 * One entry of the audio cache, kept per episode URL: the name of the file the episode is
 * downloaded to, whether that file is there (flagged), the download or playback status and the
 * saved play position.
 */
public class CacheItem {

	/**
	 * The cache status of an episode. Broadcast and stored by name().
	 */
	public enum CacheStatus {
		/** Not in the cache. */
		NONE(R.string.cache_status_none),
		/** Known, nothing going on. */
		READY(R.string.cache_status_ready),
		/** Waiting for its download to start. */
		QUEUED(R.string.cache_status_queued),
		DOWNLOADING(R.string.cache_status_downloading),
		DOWNLOADED(R.string.cache_status_downloaded),
		CANCELLED(R.string.cache_status_cancelled),
		ERROR(R.string.cache_status_error),
		/** Played from its downloaded file. */
		PLAYING(R.string.cache_status_playing),
		/** Played from its URL. */
		STREAMING(R.string.cache_status_streaming),
		PAUSED(R.string.cache_status_paused),
		STOPPED(R.string.cache_status_stopped);

		private final int labelResId;

		/**
		 * Statuses are stored by name, so renaming a constant makes existing cache files fail to
		 * load, while reordering the constants is harmless.
		 */
		CacheStatus(int labelResId) {
			this.labelResId = labelResId;
		}

		/**
		 * The word a screen shows for this status.
		 */
		public String getLabel(Context context) {
			return context.getString(labelResId);
		}
	}

	/**
	 * Every caller of empty() gets this instance and its fields are public, so it must never be
	 * written to.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The downloaded file's name in the cache folder; null before a download. */
	public String fileName;
	/** True while the downloaded file is there. */
	public boolean flagged;
	/**
	 * A new item has status NONE, no file, no flag and position 0.
	 */
	public CacheStatus status = CacheStatus.NONE;
	/** Saved play position in ms. */
	public int progress;

	public CacheItem() {
	}

	/**
	 * The entry standing for "not in the cache" (status NONE). Always the same instance.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
