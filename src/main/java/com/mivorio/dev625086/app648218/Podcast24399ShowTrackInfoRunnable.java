/*
 * Fills and opens the Podcast24399 track-info dialog for one audio item using only the item's own
 * data.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24399ShowTrackInfoRunnable implements Runnable {
	Podcast24399ShowTrackInfoRunnable(Podcast24399 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	final Podcast24399 podcast;
	final AudioItem item;

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown. Unlike the track-info callback,
		// prepareTrackInfoDialog runs here before the fields are set.
		podcast.removeDialog(3);
		// Clearing before the writes below means no earlier track's value survives in a field that
		// is not set here.
		podcast.clearTrackInfo();
		podcast.prepareTrackInfoDialog();
		// Show only the item's own details in the dialog
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackInfoViews();
		// Raised before showDialog is called.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
