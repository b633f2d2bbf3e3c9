/*
 * TrackInfoCallback that turns a lookup result for one AudioItem into Podcast24414's
 * TRACK_INFO_DIALOG. PROGRESS_DIALOG is removed and clearTrackInfo called first; the six trackInfo
 * fields are then written from the item and the optional TrackInfo, updateTrackInfoViews runs,
 * showingTrackInfo is set, and resetTrackInfoViews runs last before the dialog opens.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24414TrackInfoResultCallback
implements TrackInfoCallback {
    final Podcast24414 podcast;
    final AudioItem item;

    Podcast24414TrackInfoResultCallback(Podcast24414 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast24414.PROGRESS_DIALOG);
        Podcast24414.clearTrackInfo(this.podcast);
        // The title comes from the item even when trackInfo is non-null.
        this.podcast.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // don't show.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream metadata.
        this.podcast.trackInfoShoutcast = "";
        // Description always comes from the captured item, never from the lookup result.
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24414.updateTrackInfoViews(this.podcast);
        // Set before resetTrackInfoViews, which runs after the fields are filled here.
        this.podcast.showingTrackInfo = true;
        Podcast24414.resetTrackInfoViews(this.podcast);
        this.podcast.showDialog(Podcast24414.TRACK_INFO_DIALOG);
    }
}
