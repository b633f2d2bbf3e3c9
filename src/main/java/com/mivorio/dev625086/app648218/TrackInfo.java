/*
 * An immutable value: each field is set once in the constructor, and any of them may be null when
 * that tag is absent.
 */
package com.mivorio.dev625086.app648218;

/**
 * The tags read from an audio file: title, artist, album, year and genre.
 */
public final class TrackInfo {

	/**
	 * All five fields are null, and empty() always returns this one object, so callers can test
	 * for it with ==.
	 */
	private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null);

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	public TrackInfo(String title, String artist, String album, String year, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/**
	 * Stands for "no tags found". Always the same instance.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
