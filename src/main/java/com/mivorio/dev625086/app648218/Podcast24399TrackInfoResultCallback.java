/*
 * Turns a finished track-info lookup for one audio item into dialog 2 of Podcast24399. In order,
 * the fields are cleared and refilled from the item and the tags, the views are refreshed, and the
 * dialog is prepared and shown.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24399TrackInfoResultCallback implements TrackInfoCallback {
	Podcast24399TrackInfoResultCallback(Podcast24399 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	final Podcast24399 podcast;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, the fields are
		// blanked so values from an earlier track do not show.
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackTitle = item.title;
		if(trackInfo == null) {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		} else {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
			// The tags' title follows the episode's after a blank line, as a stream's song does.
			if(trackInfo.title != null && trackInfo.title.length() > 0) {
				// Uses the platform's line separator. For item title Episode 5 and tag title Song
				// A, the title becomes Episode 5, two separators, then Song A.
				String line = System.getProperty("line.separator");
				podcast.trackTitle = item.title + line + line + trackInfo.title;
			}
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
