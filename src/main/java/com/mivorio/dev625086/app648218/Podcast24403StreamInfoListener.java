/*
 * Hands Podcast24403 the stream info for one audio item through showTrackInfo, and records some
 * error HTML.
 */
package com.mivorio.dev625086.app648218;

//Anonymous class
final class Podcast24403StreamInfoListener
implements RemoteTrackInfoTask.Listener {
final Podcast24403 owner;
final AudioItem item;

Podcast24403StreamInfoListener(Podcast24403 parent, AudioItem item) {
 owner = parent;
 this.item = item;
}

@Override
public final void onStreamInfo(StreamInfo info) {
 owner.showTrackInfo(item, info);
}

@Override
public final void onError(String errorHtml, int errorCode) {
 // Only ERROR_NOT_STATUS_PAGE and ERROR_HTTP store the HTML in lastBadHtml. Any other code leaves
 // it as it was.
 if (errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP) {
     owner.lastBadHtml = errorHtml;
 }
}
}
