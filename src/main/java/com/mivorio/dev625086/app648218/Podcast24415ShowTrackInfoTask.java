/*
 * Runnable fallback for Podcast24415 that opens dialog 2 for one AudioItem with only its title and
 * description. Dialog 3 is removed, clearTrackInfoFields and resetTrackInfoState run, every field
 * is overwritten, bindTrackInfoView runs, and showingTrackInfo is set before showDialog.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24415ShowTrackInfoTask implements Runnable {
	final Podcast24415 podcast;
	final AudioItem item;
	
	Podcast24415ShowTrackInfoTask(Podcast24415 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
        podcast.removeDialog(3);
        Podcast24415.clearTrackInfoFields(podcast);
        Podcast24415.resetTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24415.bindTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
	}
}
