package com.mivorio.dev625086.app648218;

final class TrackDownloadListener implements RemoteTrackInfoTask.Listener {
	final Podcast24400 podcast;
	final AudioItem item;

	TrackDownloadListener(Podcast24400 p, AudioItem item) {
		this.podcast = p;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		Podcast24400.showTrackInfo(podcast, item, info);
	}
  	
  	@Override
  	public final void onResult(String html, int scriptResult) {
  		// Only results -3 and -1 store the html. Other results keep the earlier value.
  		if (scriptResult == -3 || scriptResult == -1) {
			podcast.lastBadHtml = html;
  		}
  	}

}
