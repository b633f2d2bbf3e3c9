/*
 * Runnable that fills a Podcast24392's track-info fields from one item alone and opens dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24392ShowTrackInfoRunnable
		implements Runnable
{
	final AudioItem item;
	
	Podcast24392ShowTrackInfoRunnable(Podcast24392 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description, clearing any earlier
		// track details.
		podcast.removeDialog(3);
		podcast.clearCurrentTrackInfo();
		// refreshTrackInfoView is called before the new fields are set, while the result callback
		// calls it after them, so here it runs on whatever clearCurrentTrackInfo left, not on this
		// item's values.
		podcast.refreshTrackInfoView();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prepareTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	final Podcast24392 podcast;
}
