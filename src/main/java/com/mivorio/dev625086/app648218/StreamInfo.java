/*
 * A plain holder whose public fields are written directly and read by the screens. A new instance
 * reads as offline, with an empty title and every count zero.
 */
package com.mivorio.dev625086.app648218;

/**
 * What a stream server's status page tells of a live stream: whether it is on the air, what it
 * plays now, the listener counts and the bitrate. Filled in by RemoteTrackInfoTask.
 */
public class StreamInfo {

	/**
	 * Shared by every empty() caller, so nobody may write to this instance's public fields.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	/** The song now playing; "" when none. */
	public String nowPlaying = "";
	/** 1 while the stream is on the air, 0 when it is down. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	public StreamInfo() {
	}

	/**
	 * Stands for "no status page read". Always the same instance.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getNowPlaying() {
		return nowPlaying;
	}
}
