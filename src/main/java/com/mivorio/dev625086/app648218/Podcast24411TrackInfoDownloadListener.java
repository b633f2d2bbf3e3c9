/*
 * Listener given to RemoteTrackInfoTask for one item: stream info is forwarded with that item to
 * podcast.showTrackInfo, and an error may only record its body in podcast.lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24411TrackInfoDownloadListener implements RemoteTrackInfoTask.Listener
{
	final Podcast24411 podcast;
	final AudioItem item;

	Podcast24411TrackInfoDownloadListener(Podcast24411 context, AudioItem audioItem)
	{
		podcast = context;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		podcast.showTrackInfo(item,info);
	}

	@Override
	public final void onError(String badHtml, int responseCode)
	{
		// Only codes -1 and -3 record the body; any other failure changes nothing.
		if(responseCode==-3||responseCode==-1)
			podcast.lastBadHtml = badHtml;
	}
}
