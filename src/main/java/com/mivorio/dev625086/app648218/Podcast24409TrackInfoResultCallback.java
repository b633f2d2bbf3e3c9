/*
 * Callback that turns a TrackInfo lookup result for one item into the track-info dialog on
 * podcast. It removes the progress dialog, resets and rewrites podcast's shared track-info fields,
 * refreshes the views, and then shows the dialog.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24409TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24409 podcast;
    final AudioItem item;

    Podcast24409TrackInfoResultCallback(Podcast24409 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fills the track-info fields for item and shows dialog 2.
        podcast.removeDialog(Podcast24409.DIALOG_PROGRESS_INFO);
        podcast.clearTrackInfo();
        // The title always comes from item, not from trackInfo, so it is shown even when the
        // lookup returned null.
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo blanks these fields so values left over from a previous item are
            // not shown.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        // Unlike the runnable path, prepareTrackInfoDialog runs here after the fields are written
        // and the views refreshed.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(Podcast24409.DIALOG_TRACK_INFO);
    }
}
