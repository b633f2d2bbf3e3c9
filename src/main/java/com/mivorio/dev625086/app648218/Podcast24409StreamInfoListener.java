/*
 * Listener given to RemoteTrackInfoTask for one item: a stream-info result goes to
 * podcast.showTrackInfo together with that item, and an error can only leave its text in
 * podcast.lastBadHtml. The item is fixed at construction.
 */
package com.mivorio.dev625086.app648218;

/**
 * Passes the stream info for item through to podcast.
 */
final class Podcast24409StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24409 podcast;
    final AudioItem item;

    Podcast24409StreamInfoListener(Podcast24409 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store str as lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            podcast.lastBadHtml = str;
        }
    }
}
