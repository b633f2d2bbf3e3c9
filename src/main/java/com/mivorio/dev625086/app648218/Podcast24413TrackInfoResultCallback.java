/*
 * TrackInfoCallback that fills Podcast24413's track-info fields for one captured AudioItem and
 * shows dialog 2. Dialog 3 is removed and clearTrackInfo called before any field is written; title
 * and description always come from the item, and the tag fields come from the result when present.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24413TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24413 podcast;
    final AudioItem item;

    Podcast24413TrackInfoResultCallback(Podcast24413 podcast24413, AudioItem audioItem) {
        this.podcast = podcast24413;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo ) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blanked so values
        // from an earlier track don't appear.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Shoutcast text is always emptied, since this callback never receives a value for it.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        // All fields are set before showDialog(2) so that the dialog reads the current values.
        this.podcast.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after showingTrackInfo is true.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
