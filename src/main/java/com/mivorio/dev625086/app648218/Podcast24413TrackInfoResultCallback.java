package com.mivorio.dev625086.app648218;

final class Podcast24413TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24413 this$0;
    final AudioItem val$ai;

    Podcast24413TrackInfoResultCallback(Podcast24413 podcast24413, AudioItem audioItem) {
        this.this$0 = podcast24413;
        this.val$ai = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo ) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$ai.title;
        // A null trackInfo still shows the dialog, with artist, album and year blanked so values
        // from an earlier track don't appear.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.refreshTrackInfoViews();
        // All fields are set before showDialog(2) so that the dialog reads the current values.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
