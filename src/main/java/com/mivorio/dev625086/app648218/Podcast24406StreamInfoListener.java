/*
 * Receives the outcome of a RemoteTrackInfoTask on Podcast24406. A result goes with its item to
 * showTrackInfo(), and selected error codes record the failing url in lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24406StreamInfoListener implements RemoteTrackInfoTask.Listener
{
  final Podcast24406 podcast;
  final AudioItem item;

  Podcast24406StreamInfoListener(Podcast24406 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo result)
  {
    // The item bound at construction goes along with the result, because the callback receives
    // only the StreamInfo.
    this.podcast.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Both -3 and -1 record the url in lastBadHtml. All other error codes are ignored.
    if (errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE) {
      this.podcast.lastBadHtml = url;
    }
    else if (errorCode == RemoteTrackInfoTask.ERROR_HTTP)
    {
      // Same effect as the branch above. Any earlier lastBadHtml is overwritten.
      this.podcast.lastBadHtml = url;
    }
  }
}
