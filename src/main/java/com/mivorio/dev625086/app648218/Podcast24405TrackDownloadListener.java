/*
 * Receives the result of a RemoteTrackInfoTask started for one item on Podcast24405. Stream info
 * goes with that item to showTrackInfo(), and two kinds of error record the url in lastErrorHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24405TrackDownloadListener implements RemoteTrackInfoTask.Listener {
	final Podcast24405 podcast;
	final AudioItem item;
	
	Podcast24405TrackDownloadListener(final Podcast24405 p, final AudioItem i) {
		this.podcast = p;
		this.item = i;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		// The item bound at construction travels with the result, because the callback receives
		// only the info.
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Remember the text only for these two error codes
		if(errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE
				|| errorCode == RemoteTrackInfoTask.ERROR_HTTP) {
			// Any other error code leaves lastErrorHtml holding its earlier value.
			podcast.lastErrorHtml = url;
		}
	}
}
