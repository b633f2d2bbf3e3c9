/*
 * Runnable that moves Podcast24419 from dialog 3 to dialog 2 for one item when no tag data is
 * available. It calls removeTrackInfoDismissHandler and prepareTrackInfoDialog before writing the
 * fields and refreshTrackInfoViews after, so the views read the item's title and description with
 * the other fields blank.
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows track info for an item using only its title and description, leaving the tag fields empty.
 * It follows the same dialog swap as Podcast24419TrackInfoCallback.
 */
final class Podcast24419PlayRunnable implements Runnable {

	final Podcast24419 podcast;
	final AudioItem item;
	
	Podcast24419PlayRunnable(Podcast24419 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.podcast.removeDialog(3);				
		this.podcast.removeTrackInfoDismissHandler();		
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfoViews();
		// The flag is set before showDialog(2), as in the track info callback.
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);									
	}

	
}
