/*
 * A single-method callback, so a lambda can receive a task's result.
 */
package com.mivorio.dev625086.app648218;

/**
 * Receives the result of a track-info task: the file's tags, or TrackInfo.empty() (or null) when
 * none could be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
