/*
 * Holds one playlist track as an immutable, parcelable value built through Builder. The
 * constructor fills in a missing source type as DOWNLOAD and always derives location from the
 * type, so the two never disagree. Two tracks are the same only if their normalized URLs match
 * (isSameItem). The is... predicates decide how a track is played from sourceType alone.
 */
package com.mivorio.dev625086.app648218;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are immutable; a changed copy is made with a Builder. The track
 * type (sourceType) tells how the url is played: a live stream from its server, an asset bundled
 * with the app, a file on the device, or a podcast episode that can be streamed or downloaded.
 */
public final class AudioItem implements Parcelable {

	/**
	 * How the item's url is reached. The names are what the playlist JSON and the resource arrays
	 * _track_types hold (case is ignored when reading them).
	 */
	public enum SourceType {
		/** A live stream: no end, no seeking, its server's status page tells what is playing. */
		STREAM,
		/** A file under the app's assets (relative to the playlist's asset folder). */
		ASSET,
		/** A file on the device; url is its path. */
		FILE,
		/** A remote episode that can be streamed or downloaded into the cache. */
		DOWNLOAD,
		/** A URL handed to the player from outside any playlist. */
		URI;

		public boolean isStream() {
			return this == STREAM;
		}

		/**
		 * Reads a track type as written in the resource arrays or the JSON file. Unknown or empty
		 * values give DOWNLOAD, the type of an ordinary episode.
		 */
		public static SourceType parse(String value) {
			if (value != null) {
				String v = value.trim().toUpperCase(java.util.Locale.US);
				for (SourceType type : values()) {
					if (type.name().equals(v)) {
						return type;
					}
				}
			}
			return DOWNLOAD;
		}
	}

	/**
	 * Where the item's track details come from. LOCAL items are served by their own stream server,
	 * whose status page is read for the now-playing text; REMOTE ones carry their details in the
	 * file's tags.
	 */
	public enum Location {
		LOCAL,
		REMOTE;

		public boolean isLocal() {
			return this == LOCAL;
		}

		static Location of(SourceType type) {
			// Only STREAM is LOCAL; URI, FILE, ASSET and DOWNLOAD items are REMOTE.
			return type == SourceType.STREAM ? LOCAL : REMOTE;
		}
	}

	/**
	 * Built from the Builder defaults: all strings null, duration 0, type DOWNLOAD, location
	 * REMOTE.
	 */
	private static final AudioItem EMPTY = new AudioItem(new Builder());

	public final String url;
	public final String title;
	public final String artist;
	public final String album;
	public final String description;
	/** The date the episode came out, as text (DateParser reads it). */
	public final String publishedDate;
	/** Length in seconds, 0 when unknown. */
	public final int duration;
	public final SourceType sourceType;
	public final Location location;

	private AudioItem(Builder builder) {
		url = builder.url;
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		description = builder.description;
		publishedDate = builder.publishedDate;
		duration = builder.duration;
		// The type is null only when a caller has set the Builder's public field to null.
		sourceType = builder.sourceType != null ? builder.sourceType : SourceType.DOWNLOAD;
		location = Location.of(sourceType);
	}

	/**
	 * The item that stands for "no track". Always the same instance, so callers may compare with ==.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Trims the URL and drops a trailing slash and the scheme's case, so two spellings of one
	 * address compare equal. null gives "".
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		String result = url.trim();
		int colon = result.indexOf("://");
		if (colon > 0) {
			result = result.substring(0, colon).toLowerCase(java.util.Locale.US) + result.substring(colon);
		}
		// Every trailing slash is removed, so "/" normalizes to "".
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Two items are the same track when both are non-null and their normalized URLs are equal. The
	 * title is not compared: the player replaces a stream's title with what is playing now. The
	 * empty item matches nothing.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Two non-empty items whose urls both normalize to "" still match each other.
		if (a == null || b == null || a == EMPTY || b == EMPTY || a.url == null || b.url == null) {
			return false;
		}
		return normalizeUrl(a.url).equals(normalizeUrl(b.url));
	}

	public boolean isSameTrack(AudioItem other) {
		return isSameItem(this, other);
	}

	public boolean isLiveStream() {
		return sourceType.isStream();
	}

	public boolean isLocalAsset() {
		return sourceType == SourceType.ASSET;
	}

	public boolean isLocalFile() {
		return sourceType == SourceType.FILE;
	}

	/**
	 * Only episodes can go into the download cache.
	 */
	public boolean isDownloadable() {
		return sourceType == SourceType.DOWNLOAD;
	}

	/**
	 * Played over the network: everything that is neither an asset nor a file on the device.
	 */
	public boolean isStreamed() {
		// So DOWNLOAD, URI and STREAM items are streamed, but only STREAM is a live stream.
		return sourceType != SourceType.ASSET && sourceType != SourceType.FILE;
	}

	/**
	 * The url names the audio itself on the device, so nothing has to be fetched before playing.
	 */
	public boolean isResolved() {
		// Gives the same answer as isLocalFile, so assets count as unresolved.
		return sourceType == SourceType.FILE;
	}

	/**
	 * Makes an item with the given fields. Defaults: no strings, duration 0, type DOWNLOAD.
	 */
	public static final class Builder {
		public String url;
		public String title;
		public String artist;
		public String album;
		public String description;
		public String publishedDate;
		public int duration;
		/**
		 * The fields are public and mutable: set them directly before build(). The item takes
		 * their values, so the Builder can be reused afterwards.
		 */
		public SourceType sourceType = SourceType.DOWNLOAD;

		public Builder() {
		}

		/**
		 * Starts from a copy of item; null starts empty.
		 */
		public Builder(AudioItem item) {
			if (item != null) {
				url = item.url;
				title = item.title;
				artist = item.artist;
				album = item.album;
				description = item.description;
				publishedDate = item.publishedDate;
				duration = item.duration;
				sourceType = item.sourceType;
			}
		}

		public AudioItem build() {
			return new AudioItem(this);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel's read order field by field, so adding a
		// field means changing both.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(description);
		dest.writeString(publishedDate);
		dest.writeInt(duration);
		// The type is written by name, so reordering SourceType constants keeps parcels readable,
		// but renaming one makes valueOf throw when reading.
		dest.writeString(sourceType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.url = in.readString();
			builder.title = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.description = in.readString();
			builder.publishedDate = in.readString();
			builder.duration = in.readInt();
			// location is not parcelled; build() derives it again from the type.
			builder.sourceType = SourceType.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
