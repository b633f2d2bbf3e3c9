package com.mivorio.dev625086.app648218;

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
		podcast.trackInfoTitle = item.title;
		// With no info, artist, album and year are set to empty strings, so values from an earlier
		// track are not shown.
		if(info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showNewTrackInfoDetails();
		podcast.showingTrackInfo = true;
		podcast.startTitleScrolling();
		podcast.showDialog(2);
	}
}
