/*
 * Runnable fallback for Podcast24418 that swaps dialog 3 for dialog 2 using only the AudioItem. It
 * calls clearTrackInfo and prepareTrackInfoDialog, writes the six trackInfo fields with artist,
 * album, year and Shoutcast blanked, then calls refreshTrackInfoViews and sets showingTrackInfo
 * just before showDialog(2).
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows the track info dialog without any remote track details.
 */
final class Podcast24418ShowTrackInfoRunnable implements Runnable {
    final Podcast24418 owner;
    /**
     * Track containing the description to show in the Track Description dialog.
     */
    final AudioItem track;

    Podcast24418ShowTrackInfoRunnable(final Podcast24418 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // Fill in and show the track info dialog
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled. Podcast24418TrackInfoResultCallback
        // calls it after filling them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // Description is taken from the track itself, the same source the result callback uses.
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
