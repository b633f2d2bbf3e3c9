package com.mivorio.dev625086.app648218;

final class Podcast24399$16 implements TrackInfoCallback {
	Podcast24399$16(Podcast24399 podcast2399, AudioItem item) {
		podcast = podcast2399;
		this.item = item;
	}

	final Podcast24399 podcast;
	final AudioItem item;

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, the fields are
		// blanked so values from an earlier track do not show.
		podcast.removeDialog(3);
		Podcast24399.access$4700(podcast);
		podcast.trackTitle = item.title;
		if(trackInfo == null) {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		} else {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast24399.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast24399.access$4900(podcast);
		podcast.showDialog(2);
	}
}
