/*
 * Runnable fallback for Podcast24417 that opens dialog 2 from the AudioItem alone. It removes
 * dialog 3, calls removeAllStreamInfo then dismissOldStreamInfo, blanks the tag and Shoutcast
 * fields, and runs setInfoForDynamicButtons before showingTrackInfo is set.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24417ShowTrackInfoTask implements Runnable
{
	final Podcast24417 podcast;
	final AudioItem item;

	Podcast24417ShowTrackInfoTask(Podcast24417 podcast, AudioItem audioItem)
	{
		super();
		this.podcast = podcast;
		item = audioItem;
	}

    @Override
    public final void run()
    {
		// Show a dialog describing the stream.
		podcast.removeDialog(3);
		podcast.removeAllStreamInfo();
		podcast.dismissOldStreamInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		// Use the description given in the playlist.
		podcast.trackInfoDescription = item.description;
		podcast.setInfoForDynamicButtons();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
