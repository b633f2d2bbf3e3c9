/*
 * RemoteTrackInfoTask listener for one AudioItem of Podcast24420: a successful result is handed
 * with the captured item to showTrackInfo, and onError never shows anything to the user.
 */
package com.mivorio.dev625086.app648218;

/**
 * Routes stream results for one AudioItem back to its owning Podcast24420.
 */
final class Podcast24420StreamInfoListener
    implements RemoteTrackInfoTask.Listener {

  final AudioItem item;

  final Podcast24420 owner;

  Podcast24420StreamInfoListener(final Podcast24420 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo) {
    // The item given at construction is passed with every result.
    owner.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int statusCode) {
    // Remember the response for status codes -3 and -1
    if (statusCode == -3 || statusCode == -1) {
      // Only status codes -3 and -1 keep the html; other codes leave lastBadHtml unchanged.
      owner.lastBadHtml = html;
    }
  }
}
