/*
 * Fills the activity's track-info fields for one item when no fetched details are used, then shows
 * the info dialog.
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and the Shoutcast
 * field are blanked.
 */
final     class Podcast24391TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Podcast24391 activity;

    Podcast24391TrackInfoFallbackRunnable(Podcast24391 podcast24391, AudioItem audioItem) {
        this.activity = podcast24391;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the loaded callback
        // calls it after updating the views.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are updated only after every field is set, so they show this item and not the
        // previous one.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
