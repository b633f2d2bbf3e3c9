package com.mivorio.dev625086.app648218;

/**
 * Passes completed downloads to the podcast screen for the given item.
 */
final class PodcastDetailDownloadListener implements Downloader.DownloadListener2 {

	final Podcast24419 podcast;
	final AudioItem item;
	
	PodcastDetailDownloadListener(Podcast24419 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
		
	}

	@Override
	public final void onDownloadComplete(DownloadResult dr) 
	{
		this.podcast.onDownloadFinished(this.item, dr);
	}

	@Override
	public final void onDownloadFailed(String html, int errcode) {
		// Only codes -3 and -1 keep the returned HTML; there is no break, and every other code is
		// ignored.
		switch (errcode) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
		}
	}
	
	
	
}
