/*
 * Holds an ordered list of AudioItem tracks with a selected index, and moves that index by the
 * advance, repeat and shuffle rules. PlaylistBuilder collects tracks and settings and copies them
 * into a new Playlist. PlaylistFile writes a playlist as JSON and reads it back through a builder,
 * and both can be stopped from another thread through a volatile state. items is a synchronized
 * copy, while index and the mode fields are plain fields with no locking. Shuffling draws from one
 * static Random shared by every playlist.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, the play order (shuffle), the repeat mode
 * and the playback state the service last reported. Playlists are made by a PlaylistBuilder and
 * stored as JSON by a PlaylistFile.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/** Where the tracks came from. MANUAL: listed by the app itself (the resource arrays). */
	public enum PlaylistSource {
		MANUAL
	}

	/** Why the playlist moves on: the user asked for the next track, or the last one ended. */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	/** AUTOMATIC plays on into the next track when one ends; MANUAL stops after each track. */
	public enum PlayMode {
		MANUAL,
		AUTOMATIC
	}

	private static Random random;

	/**
	 * Creates the random source that shuffling draws from, once for all playlists.
	 */
	public static synchronized void ensureInitialized() {
		// Created on first use; synchronized so two threads cannot each create one.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when both arrays exist and hold at least one entry, so a playlist can be expanded
	 * from the app's resources.
	 */
	public static boolean hasResources(Context context, int trackTypesResId, int filesResId) {
		try {
			Resources resources = context.getResources();
			// Both arrays must be non-empty; an unknown resource id throws NotFoundException,
			// which gives false.
			return resources.getStringArray(trackTypesResId).length > 0
					&& resources.getStringArray(filesResId).length > 0;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	/** Folder under the app's assets that holds the ASSET tracks; null or "" for the top. */
	public String assetDir;
	/** The screen that shows this playlist's tracks; the notification opens it. */
	public String activityClassName;
	/** activityClassName without its package. */
	public String activityClassSuffix;
	public PlaylistSource source = PlaylistSource.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlayMode playMode = PlayMode.AUTOMATIC;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Position of the current track, -1 when none is selected. */
	public int index = -1;
	public final List<AudioItem> items;

	Playlist(List<AudioItem> items) {
		// The list is copied, so later additions to the builder's tracks do not reach this
		// playlist; synchronizedList locks each single call, but a loop of calls such as indexOf()
		// is not held under one lock.
		this.items = Collections.synchronizedList(new ArrayList<AudioItem>(items));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int position) {
		return position >= 0 && position < items.size();
	}

	public AudioItem getItem(int position) {
		return isValidIndex(position) ? items.get(position) : null;
	}

	/**
	 * null when no track is selected.
	 */
	public AudioItem getCurrentItem() {
		return getItem(index);
	}

	public int getCurrentIndex() {
		return index;
	}

	/**
	 * Any value outside the list selects no track (-1).
	 */
	public void setCurrentIndex(int position) {
		// e.g. with 3 tracks, 2 selects the third track, while 3 and -5 both give -1.
		index = isValidIndex(position) ? position : -1;
	}

	/**
	 * True when position is the selected track.
	 */
	public boolean isActiveIndex(int position) {
		return index != -1 && position == index;
	}

	public String getUrl(int position) {
		AudioItem item = getItem(position);
		return item != null ? item.url : null;
	}

	/**
	 * Position of the first track with this URL (compared normalized), or -1.
	 */
	public int indexOf(String url) {
		if (url != null) {
			// A null url returns -1 without scanning.
			String wanted = AudioItem.normalizeUrl(url);
			for (int i = 0; i < items.size(); i++) {
				if (wanted.equals(AudioItem.normalizeUrl(items.get(i).url))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Position of this very item object, or -1.
	 */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares identity, not equals, so an equal item from another copy of the playlist is
			// not found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same object.
	 */
	public boolean isSame(Playlist other) {
		return this == other;
	}

	/**
	 * The same playlist, possibly another copy of it: both have the same id.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, even when both ids are null.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Tells whether the player can go over to other without interrupting the track it plays: true
	 * when other is the same playlist and its current track is this one's.
	 */
	public boolean switchTo(Playlist other) {
		return isSamePlaylist(other) && AudioItem.isSameItem(getCurrentItem(), other.getCurrentItem());
	}

	/**
	 * Moves to the next track. A track that ended (AUTOMATIC) is played again under ONE_TRACK.
	 * Shuffled, the next track is drawn at random from the others. In order, the end of the list
	 * wraps to the first track when the user asked for it or under ALL_TRACKS; otherwise no track
	 * stays selected (-1). With none selected the first (or a random) track is taken.
	 */
	public void advance(AdvanceReason reason) {
		int size = items.size();
		if (size == 0) {
			// An empty list clears the selection whatever the reason or modes.
			index = -1;
			return;
		}
		// ONE_TRACK holds the track only when it ended by itself; a MANUAL advance moves on as
		// usual.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			ensureInitialized();
			// With one track there is nothing else to draw, so it is selected again.
			if (size == 1) {
				index = 0;
			} else {
				// Draws from the other tracks only: with 5 tracks and index 2, nextInt(4) gives
				// 0..3, and values of 2 or more are shifted up to give {0, 1, 3, 4}. With none
				// selected, nextInt(5) draws from all of them.
				int next = random.nextInt(size - (index != -1 ? 1 : 0));
				if (index != -1 && next >= index) {
					next++;
				}
				index = next;
			}
			return;
		}
		int next = index + 1;
		if (next >= size) {
			// e.g. 3 tracks at index 2: AUTOMATIC under OFF gives -1, while MANUAL or ALL_TRACKS
			// gives 0.
			next = (index == -1 || reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
		}
		index = next;
	}

	/**
	 * Moves to the track before; from the first (or none) it wraps to the last.
	 */
	public void moveToPrevious() {
		int size = items.size();
		if (size == 0) {
			index = -1;
		} else if (index <= 0) {
			// e.g. with 4 tracks, index 0 and index -1 both become 3.
			index = size - 1;
		} else {
			index--;
		}
	}

	/**
	 * Makes a Playlist. The tracks are added from string arrays, one entry each per track: file
	 * (URL, asset path or file path), title, description and track type (an AudioItem.SourceType
	 * name). Adding and building can be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * phase is volatile so that cancel() called on another thread is seen by the loops in
		 * addTracks() and build().
		 */
		private enum Phase {
			IDLE,
			ADDING,
			BUILDING,
			CANCELLED
		}

		/** Becomes the playlist's id. */
		public String name;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		/** The screen that shows a track; becomes the playlist's activityClassName. */
		public String itemClass;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile Phase phase = Phase.IDLE;

		/**
		 * Starts an empty playlist shown by the given screen (itemClass may name another).
		 */
		public PlaylistBuilder(Context context) {
			// The given context's class name; build() derives activityClassSuffix from it.
			itemClass = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title) {
			this.name = id;
			this.title = title;
		}

		/**
		 * Adds the tracks from four string-array resources (see addTracks).
		 */
		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * One track per file; a missing title, description or type (shorter array) is left empty,
		 * and an empty type gives DOWNLOAD. Stops early once cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (phase == Phase.CANCELLED) {
				return this;
			}
			phase = Phase.ADDING;
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancel part-way through keeps the tracks already
				// added.
				if (phase == Phase.CANCELLED) {
					return this;
				}
				AudioItem.Builder item = new AudioItem.Builder();
				item.url = files[i];
				item.title = at(titles, i);
				item.description = at(descriptions, i);
				item.sourceType = AudioItem.SourceType.parse(at(trackTypes, i));
				tracks.add(item.build());
			}
			// Returns to IDLE only if no cancel arrived during the loop, so CANCELLED is never
			// overwritten.
			if (phase == Phase.ADDING) {
				phase = Phase.IDLE;
			}
			return this;
		}

		private static String at(String[] values, int i) {
			// A null or shorter array gives null; e.g. with titles of length 2, track index 2 gets
			// a null title.
			return (values != null && i < values.length) ? values[i] : null;
		}

		/**
		 * Adds the item as given, with no cancel check; PlaylistFile.read() uses it.
		 */
		void addItem(AudioItem item) {
			tracks.add(item);
		}

		/**
		 * null once cancelled.
		 */
		public Playlist build() {
			if (phase == Phase.CANCELLED) {
				return null;
			}
			phase = Phase.BUILDING;
			Playlist playlist = new Playlist(tracks);
			playlist.id = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.activityClassName = itemClass;
			if (itemClass != null) {
				// e.g. "a.b.PlayerActivity" gives "PlayerActivity"; a name with no dot is kept
				// whole because lastIndexOf returns -1.
				playlist.activityClassSuffix = itemClass.substring(itemClass.lastIndexOf('.') + 1);
			}
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// A second check catches a cancel that arrived while the fields were being copied.
			if (phase == Phase.CANCELLED) {
				return null;
			}
			phase = Phase.IDLE;
			return playlist;
		}

		public void cancel() {
			phase = Phase.CANCELLED;
		}

		public boolean isCancelled() {
			return phase == Phase.CANCELLED;
		}

		public boolean isAdding() {
			return phase == Phase.ADDING;
		}

		public boolean isBuilding() {
			return phase == Phase.BUILDING;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder. The file records when
	 * it was written (timestamp, ms since the epoch), so a reader can tell a stale copy. state
	 * tells what the file object is doing; setting it to CANCELLED from another thread stops a
	 * read or write at the next track.
	 */
	public static class PlaylistFile {
		public enum CacheState {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so that a CANCELLED set on another thread is seen by the read and write loops.
		 */
		public volatile CacheState state = CacheState.IDLE;
		/** When the file was written; set by write and read. */
		public long timestamp;
		private Playlist playlist;

		/** For reading. */
		public PlaylistFile() {
		}

		/** For writing playlist. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == CacheState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == CacheState.FAILED;
		}

		public boolean isReading() {
			return state == CacheState.READING;
		}

		public boolean isWriting() {
			return state == CacheState.WRITING;
		}

		/**
		 * Reads the named file. A missing file throws FileNotFoundException, a read error
		 * IOException; a file that is not a playlist leaves the state FAILED.
		 */
		public void read(Context context, String fileName) throws IOException {
			state = CacheState.READING;
			String text;
			// A missing file throws here, before any parsing, with state left at READING.
			InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				// The whole file is held in memory and decoded as UTF-8, the encoding write()
				// uses.
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(text);
				// optString with a null default gives null for a missing key; write() stores no
				// key for a null value, because org.json's put() removes a key whose value is
				// null, so null fields come back as null.
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.link = json.optString("link", null);
				builder.itemClass = json.optString("activityClassName", null);
				// These are required: getString() throws JSONException when the key is missing and
				// valueOf() throws IllegalArgumentException for an unknown name, and both are
				// caught below.
				builder.source = PlaylistSource.valueOf(json.getString("source"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					// A cancel stops here with playlist and timestamp unchanged and state left
					// CANCELLED.
					if (state == CacheState.CANCELLED) {
						return;
					}
					JSONObject o = array.getJSONObject(i);
					AudioItem.Builder item = new AudioItem.Builder();
					item.url = o.optString("url", null);
					item.title = o.optString("title", null);
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.description = o.optString("description", null);
					item.publishedDate = o.optString("publishedDate", null);
					// A missing duration reads as 0.
					item.duration = o.optInt("duration", 0);
					item.sourceType = AudioItem.SourceType.valueOf(o.getString("sourceType"));
					builder.addItem(item.build());
				}
				Playlist read = builder.build();
				// A stored index outside the list becomes -1 through setCurrentIndex().
				read.setCurrentIndex(json.optInt("index", -1));
				timestamp = json.getLong("timestamp");
				// Assigned only after every field, timestamp included, has been read, so a failed
				// parse keeps the earlier playlist.
				playlist = read;
				// A cancel that arrives after the tracks are read is not overwritten with DONE.
				if (state == CacheState.READING) {
					state = CacheState.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				if (state == CacheState.READING) {
					state = CacheState.FAILED;
				}
			}
		}

		/**
		 * Writes the playlist to the named file, stamped with the current time. The file is
		 * replaced only once it is complete; a cancelled write leaves the old one.
		 */
		public void write(Context context, String fileName) throws IOException {
			state = CacheState.WRITING;
			// The same instant is written into the file and, after a successful rename, into
			// timestamp.
			long now = System.currentTimeMillis();
			String text;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("activityClassName", playlist.activityClassName);
				json.put("source", playlist.source.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("index", playlist.index);
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					// A cancel here returns before any file is touched.
					if (state == CacheState.CANCELLED) {
						return;
					}
					AudioItem item = playlist.getItem(i);
					JSONObject o = new JSONObject();
					o.put("url", item.url);
					o.put("title", item.title);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("description", item.description);
					o.put("publishedDate", item.publishedDate);
					o.put("duration", item.duration);
					o.put("sourceType", item.sourceType.name());
					array.put(o);
				}
				json.put("items", array);
				text = json.toString();
			} catch (JSONException e) {
				state = CacheState.FAILED;
				// Wrapped so that the caller handles a single exception type.
				throw new IOException(e);
			}
			File file = new File(context.getFilesDir(), fileName);
			File temp = new File(context.getFilesDir(), fileName + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(text.getBytes("UTF-8"));
				// sync() forces the bytes to storage before the rename, so the renamed file is not
				// left partly written if the device loses power.
				out.getFD().sync();
			} finally {
				out.close();
			}
			// The last point where a cancel applies: the temp file is removed and the old file is
			// kept.
			if (state == CacheState.CANCELLED) {
				temp.delete();
				return;
			}
			if (!temp.renameTo(file)) {
				state = CacheState.FAILED;
				throw new IOException("Unable to replace " + file);
			}
			timestamp = now;
			state = CacheState.DONE;
		}

		/**
		 * The playlist read (or the one given for writing); null after a failed read.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}
	}
}
