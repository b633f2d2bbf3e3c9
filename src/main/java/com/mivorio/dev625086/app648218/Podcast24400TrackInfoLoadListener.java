/*
 * Fills the track-info fields of Podcast24400 from a finished lookup for one audio item and opens
 * dialog 2. The dialog is prepared only after the fields, the views and showingTrackInfo are set.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24400TrackInfoLoadListener implements TrackInfoCallback {
	  		  	
  		final Podcast24400 podcast;
  		final AudioItem item;
  		
  		Podcast24400TrackInfoLoadListener(Podcast24400 p, AudioItem item) {
  			this.podcast = p;
  			this.item = item;
  		}

  		@Override
  		public final void onTrackInfo(TrackInfo info) {
  			// Without info, artist, album and year are blanked so no earlier track's values
  			// remain. The fields are filled before the views are refreshed.
  			podcast.removeDialog(3);
  			Podcast24400.resetTrackInfoFields(podcast);
  			// The tag title is used only when info exists and its title is non-null and non-empty.
  			// A tag title of Live Set is used, while a null or zero-length one gives way to the
  			// item title.
  			podcast.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
  			if (info != null) {
				podcast.trackInfoArtist = info.artist;
				podcast.trackInfoAlbum = info.album;
				podcast.trackInfoYear = info.year;
	  		} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
	  		}
			// Always cleared on this path.
			podcast.trackInfoShoutcast = "";
  			podcast.trackInfoDescription = item.description;
  	    	Podcast24400.refreshTrackInfoViews(podcast);
  			podcast.showingTrackInfo = true;
  			Podcast24400.prepareTrackInfoDialog(podcast);
			podcast.showDialog(2);
  		}
  }
