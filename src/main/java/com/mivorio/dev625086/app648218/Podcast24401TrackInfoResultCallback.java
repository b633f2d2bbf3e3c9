/*
 * Turns a finished track-info lookup for one audio item into dialog 2 of Podcast24401. It works
 * through the activity's static helpers clearTrackInfo, refreshTrackInfoMenu and
 * updateTrackInfoView, and writes the fields directly in between.
 */
package com.mivorio.dev625086.app648218;

/**
 * Fills the track info dialog, falling back to empty fields when no track info arrived.
 */
final class Podcast24401TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24401 podcast;
    final AudioItem item;

    Podcast24401TrackInfoResultCallback(Podcast24401 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is removed before the dialog with id 2 is shown.
        podcast.removeDialog(3);
        // Clearing first means no value from a previous item can remain in a field this method
        // leaves untouched.
        Podcast24401.clearTrackInfo(podcast);
        // Any non-null tag title is taken, even a zero-length one. Only a null trackInfo or a null
        // title falls back to the item's title. So a tag title of Track 7 replaces the item's
        // title, while a missing one keeps it.
        podcast.trackInfoTitle = trackInfo != null && trackInfo.title != null ? trackInfo.title : item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always blank here, even when track info is present.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Fields must be set before refreshing the menu and view, or they would show stale values.
        Podcast24401.refreshTrackInfoMenu(podcast);
        // Set between the menu refresh and the view update.
        podcast.showingTrackInfo = true;
        Podcast24401.updateTrackInfoView(podcast);
        podcast.showDialog(2);
    }
}
