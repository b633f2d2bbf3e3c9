/*
 * Relays the result of a remote stream-info request for one audio item back to the Podcast24397
 * activity. On success, the item and stream info go to showTrackInfo. On failure, the URL may be
 * recorded in lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24397StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24397 podcast;
    final AudioItem item;

    Podcast24397StreamInfoListener(final Podcast24397 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 record the URL. Other errors are ignored and leave
        // lastBadHtml unchanged.
        if (errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP) {
            this.podcast.lastBadHtml = url;
        }
    }
}
