/*
 * Opens dialog 2 of Podcast24401 for one audio item with no lookup data. It removes dialog 3 and
 * clears the fields through static helpers, then writes the item's title and description,
 * refreshes the menu and sets showingTrackInfo before showing the dialog.
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * empty.
 */
final class Podcast24401ShowTrackInfoRunnable implements Runnable {
    final Podcast24401 podcast;
    final AudioItem item;

    Podcast24401ShowTrackInfoRunnable(Podcast24401 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24401.clearTrackInfo(podcast);
        // Called before the fields below are written, whereas the result callback calls it after
        // refreshTrackInfoMenu.
        Podcast24401.updateTrackInfoView(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24401.refreshTrackInfoMenu(podcast);
        // Set before showDialog so the dialog is built in track info mode.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
