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
  	public final void onError(String html, int scriptResult) {
  		// Only results -3 and -1 store the html. Other results keep the earlier value.
  		if (scriptResult == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || scriptResult == RemoteTrackInfoTask.ERROR_HTTP) {
			podcast.lastBadHtml = html;
  		}
  	}

}
