/*
 * Receives the fetched TrackInfo for one item, copies its artist, album and year into a
 * Podcast24393's track-info fields and shows dialog 2.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24393TrackInfoHandler implements TrackInfoCallback {

    final Podcast24393 podcast;
    final AudioItem item;

    Podcast24393TrackInfoHandler(Podcast24393 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Null info shows the dialog with blank artist, album and year. Title and description always
     * come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {

        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.clearTrackInfoDialog();
        podcast.trackInfoTitle = item.title;

        if (info != null) {
            // Values are copied as fetched, so null fields in the TrackInfo reach the views as
            // null.
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        // The flag is set before dialog 2 is requested, as in the show runnable.
        podcast.showingTrackInfo = true;
        // The scroll position is reset only after the views have been updated.
        podcast.resetTrackInfoFields();
        podcast.showDialog(2);
    }
}
