package com.mivorio.dev625086.app648218;

final class Podcast24396$16 implements TrackInfoCallback {
    final Podcast24396 activity;
    final AudioItem audioItem;

    Podcast24396$16(Podcast24396 podcast24396, AudioItem audioItem) {
        this.activity = podcast24396;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and genre
     * so no earlier track's values remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Podcast24396.access$4700(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        if (trackInfo == null) {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        } else {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        // Year is cleared on both paths.
        this.activity.trackYear = "";
        this.activity.trackDescription = this.audioItem.description;
        Podcast24396.access$4500(this.activity);
        this.activity.trackInfoDialogShown = true;
        Podcast24396.access$4900(this.activity);
        this.activity.showDialog(2);
    }
}
