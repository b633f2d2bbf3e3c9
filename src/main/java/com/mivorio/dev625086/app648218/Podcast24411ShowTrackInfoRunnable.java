/*
 * Runnable that swaps DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO on podcast in a fixed order.
 * resetTrackInfo and updateTrackInfoDisplay run first, then the fields are set, then
 * refreshTrackInfoState runs, and finally the showingTrackInfo flag is set and showDialog is
 * called.
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows the item's own title and description with every other track field blank, without fetching
 * any track info.
 */
final class Podcast24411ShowTrackInfoRunnable implements Runnable
{
	final Podcast24411 podcast;
	final AudioItem item;

	Podcast24411ShowTrackInfoRunnable(Podcast24411 context, AudioItem audioItem)
	{
		podcast = context;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast24411.DIALOG_GETTING_TRACK_INFO);
		podcast.resetTrackInfo();
		podcast.updateTrackInfoDisplay();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoState();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast24411.DIALOG_TRACK_INFO);
	}
}
