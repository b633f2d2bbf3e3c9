package com.mivorio.dev625086.app648218;

/**
 * What a list needs to know of the audio cache to show each episode's state.
 */
public interface CacheSource {

	/**
	 * Told of each change of an episode's cache status.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	CacheItem.CacheStatus getStatus(String key);

	/**
	 * The episode's saved play position in ms: 0 when none, -1 when the cache has nothing to ask.
	 */
	int getSavedPosition(String key);
}
