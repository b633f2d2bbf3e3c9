/*
 * RemoteTrackInfoTask listener bound to one Podcast24413 activity and one AudioItem. Stream info
 * goes straight to showTrackInfo together with the captured item; onError shows nothing and only
 * stores text in lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24413StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24413 podcast;
    final AudioItem item;

    Podcast24413StreamInfoListener(Podcast24413 podcast24413, AudioItem audioItem) {
        this.podcast = podcast24413;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo si) {
        this.podcast.showTrackInfo(this.item, si);
    }

    @Override
    public final void onError(String result, int responseCode) {
        // Only response codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.podcast.lastBadHtml = result;
        }
    }
}
