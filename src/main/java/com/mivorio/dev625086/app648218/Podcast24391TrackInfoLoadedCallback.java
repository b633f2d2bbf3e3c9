/*
 * Receives the fetched TrackInfo for one item, writes it into the activity's track-info fields and
 * shows the info dialog. Title and description always come from the item, even when a TrackInfo
 * arrives.
 */
package com.mivorio.dev625086.app648218;

/**
 * Fills the track-info fields from the loaded info and shows dialog 2.
 */
final     class Podcast24391TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast24391 activity;

    Podcast24391TrackInfoLoadedCallback(Podcast24391 podcast24391, AudioItem audioItem) {
        this.activity = podcast24391;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The finished fetch is ended first; a null result leaves artist, album and year empty
        // instead of showing values from an earlier track.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // Fetched values are copied as they are, so a TrackInfo whose fields are null passes
            // null on to the views.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog comes after the views are updated and the flag is set, the
        // reverse of the fallback runnable's order.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
