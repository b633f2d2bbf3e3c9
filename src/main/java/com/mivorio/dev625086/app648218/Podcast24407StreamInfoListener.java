/*
 * Receives the outcome of a RemoteTrackInfoTask on Podcast24407. A result goes with its item to
 * showTrackInfo(), and two error codes record the detail text in lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24407StreamInfoListener implements RemoteTrackInfoTask.Listener {
  final Podcast24407 act;

  final AudioItem item;

  Podcast24407StreamInfoListener(Podcast24407 act, AudioItem item) {
    this.act = act;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    // The item bound at construction travels with the info, because the callback receives only the
    // StreamInfo.
    act.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String detail, int errorCode) {
    // Keep the response text for these error codes
    if (errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP) {
      // Only codes -3 and -1 keep the detail text. Other errors are ignored.
      act.lastBadHtml = detail;
    }
  }
}
