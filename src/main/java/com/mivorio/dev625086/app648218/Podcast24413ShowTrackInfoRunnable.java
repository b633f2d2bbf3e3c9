package com.mivorio.dev625086.app648218;

/**
 * Shows the track info dialog with only the title and description of val$ai. The other fields are
 * cleared so earlier track values don't appear.
 */
final class Podcast24413ShowTrackInfoRunnable implements Runnable {
    final Podcast24413 this$0;
    final AudioItem val$ai;

    Podcast24413ShowTrackInfoRunnable(Podcast24413 podcast24413, AudioItem audioItem ) {
        this.this$0 = podcast24413;
        this.val$ai = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
