/*
 * Opens dialog 2 of Podcast24400 for one audio item using only the item's title and description.
 * It works through the activity's static helpers resetTrackInfoFields, prepareTrackInfoDialog and
 * refreshTrackInfoViews.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24400TrackInfoFallbackRunnable implements Runnable {
	
	final Podcast24400 podcast;
	final AudioItem item;

	Podcast24400TrackInfoFallbackRunnable(Podcast24400 p, AudioItem item) {
		this.podcast = p;
		this.item = item;
	}
	
  	@Override
  	public final void run() {
  		// Same result as a load with no info, except the dialog is prepared before the fields are
  		// filled.
  		podcast.removeDialog(3);
  		Podcast24400.resetTrackInfoFields(podcast);
  		Podcast24400.prepareTrackInfoDialog(podcast);
  		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24400.refreshTrackInfoViews(podcast);
		// Set after the views are refreshed and before showDialog.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
  	}

  }
