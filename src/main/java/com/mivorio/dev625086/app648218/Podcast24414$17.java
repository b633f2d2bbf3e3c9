package com.mivorio.dev625086.app648218;

final class Podcast24414$17
implements Runnable {
    final Podcast24414 podcast;
    final AudioItem val$item;

    Podcast24414$17(Podcast24414 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Unlike the lookup callback, the views are reset before the fields are filled.
        Podcast24414.clearTrackInfo(this.podcast);
        Podcast24414.resetTrackInfoViews(this.podcast);
        // Only the item's title and description are known here; the other fields are blanked.
        this.podcast.trackTitle = this.val$item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.val$item.description;
        Podcast24414.updateTrackInfoViews(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
