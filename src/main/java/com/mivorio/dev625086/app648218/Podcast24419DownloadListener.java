/*
 * RemoteTrackInfoTask listener holding one Podcast24419 screen and one AudioItem. onStreamInfo
 * forwards the result with the item to showTrackInfo; onError shows nothing and writes lastBadHtml
 * only for two codes.
 */
package com.mivorio.dev625086.app648218;

/**
 * Passes completed downloads to the podcast screen for the given item.
 */
final class Podcast24419DownloadListener implements RemoteTrackInfoTask.Listener {

	final Podcast24419 podcast;
	final AudioItem item;
	
	Podcast24419DownloadListener(Podcast24419 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
		
	}

	@Override
	public final void onStreamInfo(StreamInfo dr) 
	{
		this.podcast.showTrackInfo(this.item, dr);
	}

	@Override
	public final void onError(String html, int errcode) {
		// Only codes -3 and -1 keep the returned HTML; there is no break, and every other code is
		// ignored.
		switch (errcode) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
		}
	}
	
	
	
}
