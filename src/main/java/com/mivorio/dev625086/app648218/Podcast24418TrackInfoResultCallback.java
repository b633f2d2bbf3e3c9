/*
 * TrackInfoCallback for Podcast24418 that turns an optional TrackInfo for the selected track into
 * dialog 2. The owner's fields are cleared and then rewritten: title and description from
 * selectedTrack, artist, album and year from metaData when present, and Shoutcast always empty.
 */
package com.mivorio.dev625086.app648218;

/**
 * Receives the result of the {@link RemoteTrackInfoTask} and passes it to the Activity
 */
final class Podcast24418TrackInfoResultCallback implements TrackInfoCallback {

    final Podcast24418 owner;
    final AudioItem selectedTrack;

    Podcast24418TrackInfoResultCallback(final Podcast24418 owner, final AudioItem track) {
        this.owner = owner;
        selectedTrack = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metaData) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);

        // Fill in and show the track info dialog
        owner.clearTrackInfo();
        // The title comes from the selected track even when metaData is non-null.
        owner.trackInfoTitle = selectedTrack.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (metaData != null) {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = selectedTrack.description;
        owner.refreshTrackInfoViews();

        // Set before showDialog so the owner knows dialog 2 holds track info.
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the views are refreshed and the flag is set, unlike in
        // the fallback runnable.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
