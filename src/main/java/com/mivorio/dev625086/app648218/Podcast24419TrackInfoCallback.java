/*
 * TrackInfoCallback for Podcast24419 that removes dialog 3 and calls removeTrackInfoDismissHandler
 * first, writes the six track-info fields, then refreshes the views, sets showingTrackInfo and
 * prepares dialog 2 before showing it.
 */
package com.mivorio.dev625086.app648218;

/**
 * Fills the podcast screen's track-info fields from the item and the received tag data, then swaps
 * dialog 3 for dialog 2.
 */
final class Podcast24419TrackInfoCallback implements TrackInfoCallback {

	final Podcast24419 podcast;
	final AudioItem item;
	
	Podcast24419TrackInfoCallback(Podcast24419 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {	
		this.podcast.removeDialog(3);
		this.podcast.removeTrackInfoDismissHandler();				
		// The title comes from the item even when track is non-null.
		this.podcast.trackInfoTitle = this.item.title;
		
		// A null track leaves artist, album and year empty instead of keeping values from an
		// earlier item.
		if (track != null) {
			this.podcast.trackInfoArtist = track.artist;
			this.podcast.trackInfoAlbum = track.album;
			this.podcast.trackInfoYear = track.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";			
			this.podcast.trackInfoYear = "";
		}
		
		// Shoutcast text is always emptied on this path.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfoViews();
		// The flag is set before showDialog(2) so the dialog is built with it already true.
		this.podcast.showingTrackInfo = true;
		// Called after the fields are written, whereas the play runnable calls it before.
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2);							
	}

	
}
