/*
 * Receives a track-info result for one captured AudioItem and turns it into the shown track-info
 * dialog on Podcast24411. The lookup dialog is removed, the activity's trackInfo fields are
 * overwritten from the item and any artist, album and year in the result, and the activity's
 * refresh and display methods run before DIALOG_TRACK_INFO opens.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24411TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Podcast24411 podcast;
	final AudioItem item;
	
	Podcast24411TrackInfoLoadedCallback(Podcast24411 context, AudioItem audioItem)
	{
		podcast = context;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		podcast.removeDialog(Podcast24411.DIALOG_GETTING_TRACK_INFO);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		
		// Null info blanks artist, album and year, so values from an earlier track do not remain.
		if(info!=null)
		{
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		// Shoutcast text is always emptied on this path; this callback never copies a value into
		// it.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoState();
		// Dialog 2 is shown only after this flag is set and the display is updated.
		podcast.showingTrackInfo = true;
		podcast.updateTrackInfoDisplay();
		podcast.showDialog(Podcast24411.DIALOG_TRACK_INFO);
	}
}
