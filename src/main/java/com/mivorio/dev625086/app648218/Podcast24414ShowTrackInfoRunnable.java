/*
 * Runnable that shows Podcast24414's TRACK_INFO_DIALOG for one AudioItem when no tag data is
 * available. After PROGRESS_DIALOG is removed it calls the static clearTrackInfo and
 * resetTrackInfoViews helpers, writes every trackInfo field, then updates the views and sets
 * showingTrackInfo before the dialog opens.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24414ShowTrackInfoRunnable
implements Runnable {
    final Podcast24414 podcast;
    final AudioItem item;

    Podcast24414ShowTrackInfoRunnable(Podcast24414 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast24414.PROGRESS_DIALOG);
        // Unlike the lookup callback, the views are reset before the fields are filled.
        Podcast24414.clearTrackInfo(this.podcast);
        Podcast24414.resetTrackInfoViews(this.podcast);
        // Only the item's title and description are known here; the other fields are blanked.
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Views are updated only after all six fields hold their new values.
        Podcast24414.updateTrackInfoViews(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast24414.TRACK_INFO_DIALOG);
    }
}
