package com.mivorio.dev625086.app648218;

final class Podcast24410$15 implements Downloader.Listener {
    final Podcast24410 podcast;
    final AudioItem track;

    Podcast24410$15 (Podcast24410 podcast, AudioItem track) {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void a(StreamInfo streamInfo) {
        podcast.handleStreamInfo(track, streamInfo);
    }

    @Override
    public final void a(String html, int responseCode) {
        // The HTML is kept only for response codes -3 and -1. Any other code leaves lastBadHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
