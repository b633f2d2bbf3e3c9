/*
 * TrackInfoCallback that fills Podcast24416's track-info fields from one captured AudioItem and an
 * optional TrackInfo, then shows dialog 2. Title and description always come from the item, and
 * the Shoutcast field is always emptied.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24416TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	final Podcast24416 podcast;
	Podcast24416TrackInfoLoadedCallback(Podcast24416 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the task cancelled before dialog 2 is filled and shown.
		podcast.removeDialog(3);
		Podcast24416.cancelTrackInfoTask(podcast);
		// The title comes from the item even when trackInfo carries one.
		podcast.trackInfoTitle = item.title;
		// A null result clears the fields, so the dialog never shows artist, album or year left
		// over from an earlier track.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// refreshTrackInfoMenu runs after all six fields are written and before showingTrackInfo
		// is set.
		Podcast24416.refreshTrackInfoMenu(podcast);
		podcast.showingTrackInfo = true;
		// Called after all fields are set, just before the dialog is shown.
		Podcast24416.prepareTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}
}
