/*
 * RemoteTrackInfoTask listener for one AudioItem on Podcast24416. Stream info is passed with the
 * captured item to showTrackInfo; errors never reach the user and, for two codes, only overwrite
 * lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24416TrackInfoDownloadListener implements RemoteTrackInfoTask.Listener {

	final AudioItem item;
	final Podcast24416 podcast;
	Podcast24416TrackInfoDownloadListener(Podcast24416 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only codes -3 and -1 keep the message; any other error code is dropped.
		switch (errorCode) {
			case -3:
			case -1:
				podcast.lastBadHtml = errorMsg;
				break;
		}
	}
}
