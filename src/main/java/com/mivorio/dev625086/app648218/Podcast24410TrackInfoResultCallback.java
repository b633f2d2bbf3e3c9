/*
 * Callback that turns a TrackInfo result for one track into dialog 2 on podcast. It removes dialog
 * 3, calls cancelTrackInfoWait, rewrites the shared track-info fields, and then starts the dismiss
 * timer and shows the dialog.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24410TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24410 podcast;
    final AudioItem track;

    Podcast24410TrackInfoResultCallback (Podcast24410 podcast, AudioItem track) {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.cancelTrackInfoWait();
        podcast.trackInfoTitle = track.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        podcast.updateTrackInfoWithLogo();
        podcast.showingTrackInfo = true;
        podcast.startTrackInfoDismissTimer();
        podcast.showDialog(2);
    }
}
