package com.mivorio.dev625086.app648218;

final class Podcast24392$16
		implements TrackInfoCallback
{
	final AudioItem item;
	
	Podcast24392$16(Podcast24392 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		// Fields are filled before dialog 2 is shown, so it displays them. Null track info leaves
		// artist, album and year empty.
		podcast.removeDialog(3);
		podcast.clearCurrentTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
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
		podcast.refreshTrackInfoView();
		podcast.showDialog(2);
	}
	
	final Podcast24392 podcast;
}
