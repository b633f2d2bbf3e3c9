/*
 * Runnable that replaces the progress dialog on podcast with the track-info dialog, filling
 * podcast's shared track-info fields from the item alone rather than from a lookup result.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24409ShowTrackInfoRunnable implements Runnable {
    final Podcast24409 podcast;
    final AudioItem item;

    Podcast24409ShowTrackInfoRunnable(Podcast24409 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the trackInfo callback, but only title and description come
        // from item and the other fields are blanked.
        podcast.removeDialog(Podcast24409.DIALOG_PROGRESS_INFO);
        podcast.clearTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        // The flag is set after the fields and views are updated and before showDialog, so it is
        // already true when the dialog is requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast24409.DIALOG_TRACK_INFO);
    }
}
