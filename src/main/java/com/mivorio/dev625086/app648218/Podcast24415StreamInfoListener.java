/*
 * RemoteTrackInfoTask listener tying one AudioItem to Podcast24415: stream info is forwarded with
 * the item to showTrackInfo, and onError never shows anything to the user.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24415StreamInfoListener implements RemoteTrackInfoTask.Listener {
	final Podcast24415 podcast;
	final AudioItem item;
	
	Podcast24415StreamInfoListener(Podcast24415 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int status) {
        // Keeps the error HTML only for statuses -3 and -1. Other errors are dropped.
        if (status == -3 || status == -1) {
        	podcast.lastErrorHtml = html;
        }
	}
}
