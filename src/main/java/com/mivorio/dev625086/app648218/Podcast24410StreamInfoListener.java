/*
 * Listener given to RemoteTrackInfoTask for one track: a stream-info result is forwarded with that
 * track to podcast.showTrackInfo, while an error can only store its HTML in podcast.lastBadHtml.
 * Neither callback touches anything else on podcast.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24410StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24410 podcast;
    final AudioItem track;

    Podcast24410StreamInfoListener (Podcast24410 podcast, AudioItem track) {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(track, streamInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // The HTML is kept only for response codes -3 and -1. Any other code leaves lastBadHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
