/*
 * Closes dialog 3 on Podcast24405 and opens dialog 2 for one item without any lookup. The item's
 * title and description fill the trackInfo* fields, and the other four are blanked.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24405ShowTrackInfoRunnable implements Runnable {
	final Podcast24405 podcast;
	final AudioItem item;
	
	Podcast24405ShowTrackInfoRunnable(final Podcast24405 p, final AudioItem i) {
		this.podcast = p;
		this.item = i;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.stopTitleScrolling();
		podcast.startTitleScrolling();
		// This fills the same fields as Podcast24405TrackInfoLoadCallback, from the item's title and
		// description only. Here scrolling restarts before the fields are set.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Called once every field is assigned, so the details shown belong to this item and not to
		// the previous track.
		podcast.showNewTrackInfoDetails();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
