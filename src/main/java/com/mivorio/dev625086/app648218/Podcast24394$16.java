package com.mivorio.dev625086.app648218;

final class Podcast24394$16 implements TrackInfoListener {
    final  AudioItem item;
    final  Podcast24394 podcast;

    Podcast24394$16(Podcast24394 this$0, AudioItem p_item) {
        podcast = this$0;
        item = p_item;
    }

    /**
     * Fills the track fields from item plus the fetched details. A null trackInfo leaves artist,
     * album and year as empty strings, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast24394.access$4700(podcast);
        podcast.trackTitle = item.title;
        if(trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24394.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast24394.access$4900(podcast);
        podcast.showDialog(2);
    }
}
