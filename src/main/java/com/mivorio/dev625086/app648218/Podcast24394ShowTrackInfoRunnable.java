/*
 * Runnable that opens a Podcast24394's dialog 2 for one item without fetched details; this
 * activity's fields are named trackTitle, trackArtist and so on.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24394ShowTrackInfoRunnable implements Runnable {
    final  AudioItem item;
    final  Podcast24394 podcast;

    Podcast24394ShowTrackInfoRunnable(Podcast24394 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Same setup as the track-info callback but without fetched details: artist, album, year and
     * shoutcast are all cleared before dialog 2 opens.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // prepareTrackInfoDialog runs before the fields are set here, but after the views are
        // refreshed in the result callback.
        podcast.prepareTrackInfoDialog();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
