/*
 * Finishes a tag lookup on Podcast24405. It closes dialog 3, merges the fetched TrackInfo with the
 * item's own values, and stores a rebuilt AudioItem back into the playlist. It then fills the
 * trackInfo* fields and opens dialog 2. Title scrolling is stopped at the start and restarted only
 * after the new details are applied.
 */
package com.mivorio.dev625086.app648218;

import android.text.format.DateUtils;

final class Podcast24405TrackInfoLoadCallback implements TrackInfoCallback {
	final Podcast24405 podcast;
	final AudioItem item;
	
	Podcast24405TrackInfoLoadCallback(final Podcast24405 p, final AudioItem i) {
		this.podcast = p;
		this.item = i;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		podcast.removeDialog(3);
		podcast.stopTitleScrolling();
		String title;
		String album;
		String artist;
		String year;
		// Non-empty fetched values are written into the playlist's AudioItem itself, so later shares
		// and dialogs see them. AudioItem's fields are final: the playlist's entry is replaced by a
		// copy that holds them. With no info, the item's own values are shown.
		if(info != null && info != TrackInfo.empty()) {
			AudioItem.Builder fetched = new AudioItem.Builder(item);
			// A non-empty fetched value wins, else the item's own value is kept. Example:
			// info.title "" and item.title "Ep 1" give "Ep 1".
			title = info.title != null && info.title.length() > 0 ? info.title : item.title;
			// Only non-empty results are written to the builder, so an empty value never clears
			// what the builder copied from the item.
			if(title != null && title.length() > 0) {
				fetched.title = title;
			}

			album = info.album != null && info.album.length() > 0 ? info.album : item.album;
			if(album != null && album.length() > 0) {
				fetched.album = album;
			}

			artist = info.artist != null && info.artist.length() > 0 ? info.artist : item.artist;
			if(artist != null && artist.length() > 0) {
				fetched.artist = artist;
			}

			// The fetched year falls back to the item's published date, and either one is stored
			// in publishedDate.
			year = info.year != null && info.year.length() > 0 ? info.year : item.publishedDate;
			if(year != null && year.length() > 0) {
				fetched.publishedDate = year;
			}
			// This gives -1 when the item is no longer in the playlist. Then no copy is stored,
			// but the merged values are still shown.
			int trackIndex = podcast.playlist.indexOfItem(item);
			if(trackIndex != -1) {
				podcast.playlist.items.set(trackIndex, fetched.build());
			}
		} else {
			title = item.title;
			album = item.album;
			artist = item.artist;
			year = item.publishedDate;
		}

		podcast.trackInfoTitle = title;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoArtist = artist;
		// The year or date shows as a short date.
		podcast.trackInfoYear = year != null && year.length() > 0 ? DateUtils.formatDateTime(podcast,
				DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) : "";
		// The shoutcast section is always blank on this path, so its rows stay hidden.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showNewTrackInfoDetails();
		podcast.showingTrackInfo = true;
		// Restarted only after showNewTrackInfoDetails(), having been stopped before any field
		// changed.
		podcast.startTitleScrolling();
		podcast.showDialog(2);
	}
}
