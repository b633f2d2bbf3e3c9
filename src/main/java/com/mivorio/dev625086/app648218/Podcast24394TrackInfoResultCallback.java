/*
 * Receives the fetched TrackInfo for one item and shows it in a Podcast24394's dialog 2, after
 * closing dialog 3.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24394TrackInfoResultCallback implements TrackInfoCallback {
    final  AudioItem item;
    final  Podcast24394 podcast;

    Podcast24394TrackInfoResultCallback(Podcast24394 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Fills the track fields from item plus the fetched details. A null trackInfo leaves artist,
     * album and year as empty strings, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // An empty or missing fetched title falls back to the item's title.
        podcast.trackTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ?
            trackInfo.title : item.title;
        if(trackInfo != null) {
            // Values are copied as fetched, so null fields in the TrackInfo reach the views as
            // null.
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
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        // prepareTrackInfoDialog comes after the views are refreshed and the flag is set, the
        // reverse of the show runnable's order.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
