/*
 * Gives each caller a new, empty ConcurrentHashMap; such a map rejects null keys and values, so a
 * playlist can't be stored under a null id.
 */
package com.mivorio.dev625086.app648218;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the map the playback service keeps its playlists in, keyed by playlist id. It is read on
 * the main thread and written by the playlist managers' worker threads, so it is concurrent.
 */
final class PlaylistMapFactory {

	private PlaylistMapFactory() {
	}

	static Map<String, Playlist> create() {
		return new ConcurrentHashMap<String, Playlist>();
	}
}
