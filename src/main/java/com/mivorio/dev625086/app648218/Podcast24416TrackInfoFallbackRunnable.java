/*
 * Runnable that opens Podcast24416's dialog 2 for one AudioItem when no looked-up tags exist.
 * After dialog 3 is removed and cancelTrackInfoTask runs, the six trackInfo fields are
 * overwritten, refreshTrackInfoMenu runs, and showingTrackInfo is set right before showDialog(2).
 */
package com.mivorio.dev625086.app648218;

final class Podcast24416TrackInfoFallbackRunnable implements Runnable {

	final AudioItem item;
	final Podcast24416 podcast;
	Podcast24416TrackInfoFallbackRunnable(Podcast24416 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast24416.cancelTrackInfoTask(podcast);
		// Here the dialog is prepared before the fields are set, unlike in
		// Podcast24416TrackInfoLoadedCallback.
		Podcast24416.prepareTrackInfoDialog(podcast);
		podcast.trackInfoTitle = item.title;
		// No track info is available, so every field except title and description is cleared.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24416.refreshTrackInfoMenu(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
