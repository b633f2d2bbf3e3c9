/*
 * TrackInfoCallback that fills Podcast24415's track-info fields for one captured AudioItem and
 * opens dialog 2 after removing dialog 3. Title and description come from the item; artist, album
 * and year come from the result, or are blanked when it is null.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24415TrackInfoResultCallback implements TrackInfoCallback {
	final Podcast24415 podcast;
	final AudioItem item;
	
	Podcast24415TrackInfoResultCallback(Podcast24415 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast24415.clearTrackInfoFields(podcast);
        podcast.trackInfoTitle = item.title;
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
        Podcast24415.bindTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        // resetTrackInfoState runs after the fields are bound here, whereas the fallback task
        // calls it before filling them.
        Podcast24415.resetTrackInfoState(podcast);
        podcast.showDialog(2);
	}
}
