/*
 * TrackInfoCallback that builds Podcast24417's dialog 2 from one captured AudioItem and an
 * optional TrackInfo. It is the only callback here that may take the title from the result;
 * artist, album and year also come from the result when it is non-null.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24417TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Podcast24417 podcast;

	Podcast24417TrackInfoLoadedCallback(Podcast24417 podcast, AudioItem audioItem)
	{
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.removeAllStreamInfo();
		// An empty or missing title from the file falls back to the item's own title.
		podcast.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// remain.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		// Use the description given in the playlist.
		podcast.trackInfoDescription = item.description;
		podcast.setInfoForDynamicButtons();
		podcast.showingTrackInfo = true;
		// dismissOldStreamInfo runs after the fields and buttons are set, while the fallback task
		// calls it before filling them.
		podcast.dismissOldStreamInfo();
		podcast.showDialog(2);
	}
}
