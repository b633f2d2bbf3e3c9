/*
 * Runnable that opens a Podcast24393's dialog 2 for one item without fetched details, taking title
 * and description from the item and blanking the rest.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24393ShowTrackInfoRunnable implements Runnable {

    final Podcast24393 podcast;
    final AudioItem item;

    Podcast24393ShowTrackInfoRunnable(Podcast24393 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows dialog 2 using only the item's title and description. The scroll position is reset
     * before the fields are filled, unlike in Podcast24393TrackInfoHandler.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfoDialog();
        podcast.resetTrackInfoFields();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views are updated after every field is set, so they show this item and not the
        // previous one.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
