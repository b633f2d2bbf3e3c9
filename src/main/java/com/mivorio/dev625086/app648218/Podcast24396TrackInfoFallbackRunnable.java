/*
 * Fills the activity's track-info fields from the audio item alone and opens the
 * TRACK_INFO_DIALOG_ID dialog after removing the TRACK_INFO_WAIT_DIALOG_ID one. Title and
 * description come from the item, while artist, album, genre, year and shoutcast are set to empty
 * strings.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24396TrackInfoFallbackRunnable implements Runnable {
    final Podcast24396 activity;
    final AudioItem audioItem;

    Podcast24396TrackInfoFallbackRunnable(Podcast24396 podcast24396, AudioItem audioItem) {
        this.activity = podcast24396;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Podcast24396.TRACK_INFO_WAIT_DIALOG_ID);
        this.activity.clearTrackInfo();
        // Runs before any field is assigned, whereas the result callback prepares the dialog last.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Podcast24396.TRACK_INFO_DIALOG_ID);
    }
}
