/*
 * Callback for a track-info lookup. It closes dialog 3 and fills the podcast's track-info fields
 * from the track's title and description, plus the artist, album and year from the result. It then
 * updates the display, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24408TrackInfoCallback implements TrackInfoCallback {
    final Podcast24408 podcast;
    final AudioItem track;


    Podcast24408TrackInfoCallback(Podcast24408 podcast, AudioItem track) {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast24408.resetTrackInfo(podcast);
        podcast.trackInfoTitle = track.title;
        // A null result still shows the dialog, with the artist, album and year left empty.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        Podcast24408.updateTrackInfoDisplay(podcast);
        podcast.showingTrackInfo = true;
        // Unlike the runnable that shows only the track's own info, this refreshes the view after
        // the fields are set.
        Podcast24408.refreshTrackInfoView(podcast);
        podcast.showDialog(2);
    }
}
