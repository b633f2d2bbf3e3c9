/*
 * Routes the outcome of one remote track-info request to a Podcast24392: stream info goes to
 * showTrackInfo together with the item, and an error may be stored on lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24392StreamInfoListener
		implements RemoteTrackInfoTask.Listener
{
	final AudioItem item;
	
	Podcast24392StreamInfoListener(Podcast24392 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		podcast.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String failureMessage, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			// Only failure codes -3 and -1 keep their message. Any other code is ignored.
			podcast.lastBadHtml = failureMessage;
		}
	}
	
	final Podcast24392 podcast;
}
