/*
 * Passes the outcome of a remote stream-info request for one audio item to Podcast24399. Stream
 * info goes to showTrackInfo together with the item, and the URL of certain errors goes to
 * lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24399StreamInfoListener implements RemoteTrackInfoTask.Listener {
	Podcast24399StreamInfoListener(Podcast24399 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	final Podcast24399 podcast;
	final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// The URL is kept only for error codes -3 and -1. All other errors are ignored.
		if(errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP) {
			podcast.lastBadHtml = url;
		}
	}
}
