/*
 * Builds the Podcast24398 track-info dialog from a finished lookup for one audio item. It uses the
 * activity's static helpers resetTrackInfo, refreshTrackInfoView and prepareTrackInfoDialog,
 * passing the activity in, and writes the track fields directly. Title and description always come
 * from the item, and shoutcast is always blank.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24398TrackInfoDialogCallback implements TrackInfoCallback {

    final Podcast24398 podcast;
    final AudioItem item;

    Podcast24398TrackInfoDialogCallback(Podcast24398 p, AudioItem i) {
        podcast = p;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        // Resets before any field is written, so only the assignments below remain in effect.
        Podcast24398.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings so values from an
        // earlier track do not show.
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
        podcast.trackInfoDescription = item.description;
        Podcast24398.refreshTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        // Prepared after the fields are filled.
        Podcast24398.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
