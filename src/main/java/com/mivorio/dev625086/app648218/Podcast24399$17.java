package com.mivorio.dev625086.app648218;

final class Podcast24399$17 implements Runnable {
	Podcast24399$17(Podcast24399 podcast2399, AudioItem item) {
		podcast = podcast2399;
		this.item = item;
	}

	final Podcast24399 podcast;
	final AudioItem item;

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown. Unlike the track-info callback,
		// access$4900 runs here before the fields are set.
		podcast.removeDialog(3);
		Podcast24399.access$4700(podcast);
		Podcast24399.access$4900(podcast);
		// Show only the item's own details in the dialog
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast24399.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
