/*
 * Fills the track-info fields of Podcast24402 for one audio item from a finished lookup. Title and
 * description come from the item, and artist, album and year come from the tags, or are blank when
 * there are none.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24402TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem track;
    final Podcast24402 owner;

    Podcast24402TrackInfoLoadedCallback(Podcast24402 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before filling the fields and opening info dialog 2.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = track.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // bindTrackInfo runs after every field is set and before showingTrackInfo is raised, and
        // updateTrackInfoDisplay follows the flag.
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);
    }
}
