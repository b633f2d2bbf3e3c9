package com.mivorio.dev625086.app648218;

final class Podcast24397$16 implements TrackInfoCallback {
    final Podcast24397 podcast;
    final AudioItem item;

    Podcast24397$16(final Podcast24397 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Null trackInfo blanks artist, album and year rather than keeping the previous track's
     * values. Dialog 3 is removed first, and dialog 2 is shown only after all fields are set.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast24397.access$4700(this.podcast);
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        }
        else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast24397.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast24397.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
