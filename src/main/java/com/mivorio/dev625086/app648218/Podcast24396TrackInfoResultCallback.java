/*
 * Turns the outcome of a track-info lookup for one audio item into the activity's track-info
 * dialog. Each call rebuilds the whole set of track fields on the activity. Title and description
 * always come from the item, the tags supply artist, album and genre, and year and shoutcast stay
 * empty.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24396TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24396 activity;
    final AudioItem audioItem;

    Podcast24396TrackInfoResultCallback(Podcast24396 podcast24396, AudioItem audioItem) {
        this.activity = podcast24396;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and genre
     * so no earlier track's values remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Podcast24396.TRACK_INFO_WAIT_DIALOG_ID);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo == null) {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackGenre = "";
        } else {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        // Year is cleared on both paths.
        this.activity.trackInfoYear = "";
        // Shoutcast stays empty whether or not trackInfo arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The views are updated from the fields just set, so this call must stay after every
        // assignment above.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Runs only after showingTrackInfo is true and every field is filled.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Podcast24396.TRACK_INFO_DIALOG_ID);
    }
}
