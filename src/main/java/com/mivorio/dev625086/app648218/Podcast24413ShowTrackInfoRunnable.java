/*
 * Fallback Runnable used when only the AudioItem is known on Podcast24413. It swaps dialog 3 for
 * dialog 2 after calling clearTrackInfo and prepareTrackInfoDialog, filling the trackInfo fields
 * and refreshing the views.
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows the track info dialog with only the title and description of item. The other fields are
 * cleared so earlier track values don't appear.
 */
final class Podcast24413ShowTrackInfoRunnable implements Runnable {
    final Podcast24413 podcast;
    final AudioItem item;

    Podcast24413ShowTrackInfoRunnable(Podcast24413 podcast24413, AudioItem audioItem ) {
        this.podcast = podcast24413;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        // prepareTrackInfoDialog runs before the fields are set here, while the result callback
        // calls it after refreshTrackInfoViews.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
