/*
 * Opens dialog 2 of Podcast24402 for one audio item with only the item's title and description,
 * after removing dialog 3 and clearing the owner's track fields.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24402TrackInfoRunnable implements Runnable {
    final AudioItem track;
    final Podcast24402 owner;

    Podcast24402TrackInfoRunnable(Podcast24402 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike Podcast24402TrackInfoLoadedCallback, this calls updateTrackInfoDisplay before
        // filling in the fields.
        // Only title and description are filled.
        owner.updateTrackInfoDisplay();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Runs after all six fields are written, as in the loaded callback.
        owner.bindTrackInfo();
        // Set before showDialog.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
