/*
 * RemoteTrackInfoTask listener binding one AudioItem to Podcast24417. Successful stream info is
 * handed with the captured item to showTrackInfo; onError shows nothing and only records text for
 * two codes.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24417InfoDownloadListener implements RemoteTrackInfoTask.Listener
{
	final AudioItem item;
	final Podcast24417 podcast;

	Podcast24417InfoDownloadListener(Podcast24417 podcast, AudioItem audioItem)
	{
		super();
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String resultString, int errorCode)
	{
		// resultString is kept in lastBadHtml only for codes -3 and -1; all other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			podcast.lastBadHtml = resultString;
		}
	}
}
