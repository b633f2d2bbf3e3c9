/*
 * Receives the remote stream-info result for one audio item on behalf of Podcast24400. Success
 * calls showTrackInfo with the item and info, and failure may store the URL in lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24400TrackDownloadListener implements RemoteTrackInfoTask.Listener {
	final Podcast24400 podcast;
	final AudioItem item;

	Podcast24400TrackDownloadListener(Podcast24400 p, AudioItem item) {
		this.podcast = p;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}
  	
  	@Override
  	public final void onError(String url, int errorCode) {
  		// Only results -3 and -1 store the URL. Other results keep the earlier value.
  		if (errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP) {
			podcast.lastBadHtml = url;
  		}
  	}

}
