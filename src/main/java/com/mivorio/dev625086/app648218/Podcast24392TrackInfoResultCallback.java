/*
 * Receives the fetched TrackInfo for one item and shows it in a Podcast24392's dialog 2.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24392TrackInfoResultCallback
		implements TrackInfoCallback
{
	final AudioItem item;
	
	Podcast24392TrackInfoResultCallback(Podcast24392 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Fields are filled before dialog 2 is shown, so it displays them. Null track info leaves
		// artist, album and year empty.
		podcast.removeDialog(3);
		podcast.clearCurrentTrackInfo();
		// An empty fetched title falls back to the playlist's title.
		podcast.trackInfoTitle = trackinfo != null && trackinfo.title != null && trackinfo.title.length() > 0 ? trackinfo.title : item.title;
		if (trackinfo != null)
		{
			// Values are copied as fetched, so null fields in the TrackInfo reach the views as
			// null.
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prepareTrackInfoView();
		podcast.showingTrackInfo = true;
		// refreshTrackInfoView runs after the fields and the flag are set, the opposite of the
		// show runnable, which calls it before filling them.
		podcast.refreshTrackInfoView();
		podcast.showDialog(2);
	}
	
	final Podcast24392 podcast;
}
