/*
 * Passes the result of one remote track-info request to a Podcast24393 with its item, and keeps
 * lastBadHtml: errors -3 and -1 set it, and a non-empty result clears it.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24393StreamInfoListener implements RemoteTrackInfoTask.Listener {

    final Podcast24393 podcast;
    final AudioItem item;

    Podcast24393StreamInfoListener(Podcast24393 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // A good answer clears lastBadHtml.
        if (info != null && info != StreamInfo.empty()) {
            podcast.lastBadHtml = null;
        }
        // showTrackInfo is called even for null or empty info; only lastBadHtml depends on the
        // check above.
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 keep the message; all other errors are ignored.
        if (error == -3 || error == -1) {
            podcast.lastBadHtml = message;
        }
    }
}
