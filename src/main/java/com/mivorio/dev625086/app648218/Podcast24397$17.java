package com.mivorio.dev625086.app648218;

final class Podcast24397$17 implements Runnable {
    final Podcast24397 podcast;
    final AudioItem item;

    Podcast24397$17(final Podcast24397 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Sets the same fields as a null-trackInfo callback, but access$4900 runs here before the
     * fields are set rather than after.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast24397.access$4700(this.podcast);
        Podcast24397.access$4900(this.podcast);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast24397.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
