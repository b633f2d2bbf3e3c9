/*
 * Receives results from a remote track-info lookup for one track. Stream info is passed to
 * Podcast24408.showTrackInfo, and error codes -3 and -1 record the URL in lastHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24408DownloadListener implements RemoteTrackInfoTask.Listener {
    final Podcast24408 podcast;
    final AudioItem track;


    Podcast24408DownloadListener(Podcast24408 podcast, AudioItem track) {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
      Podcast24408.showTrackInfo(podcast, track, streamInfo);
    }


    @Override
    public final void onError(String url, int errorNumber) {
      // Both cases fall through to the same assignment. Any other error number is ignored.
      switch (errorNumber) {
      case -3:
      case -1:
        podcast.lastHtml = url;
      }
    }
}
