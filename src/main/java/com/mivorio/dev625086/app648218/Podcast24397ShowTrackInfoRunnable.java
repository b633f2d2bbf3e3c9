/*
 * Opens the Podcast24397 track-info dialog for one audio item using only the item's own data. It
 * removes the DIALOG_GETTING_TRACK_INFO dialog and clears the activity's track fields. It then
 * writes the item's title and description, leaves every other field empty, refreshes the views and
 * opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24397ShowTrackInfoRunnable implements Runnable {
    final Podcast24397 podcast;
    final AudioItem item;

    Podcast24397ShowTrackInfoRunnable(final Podcast24397 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Sets the same fields as a null-trackInfo callback, but prepareTrackInfoDialog runs here
     * before the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast24397.DIALOG_GETTING_TRACK_INFO);
        this.podcast.clearTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        // Set before showDialog, so the flag is already true when the dialog is requested.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast24397.DIALOG_TRACK_INFO);
    }
}
