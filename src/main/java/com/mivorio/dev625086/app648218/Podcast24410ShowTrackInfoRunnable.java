/*
 * Runnable that shows dialog 2 on podcast for an AudioItem without a lookup result. It takes the
 * item's title and description, blanks the other shared fields, and then calls
 * updateTrackInfoWithLogo and showDialog.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24410ShowTrackInfoRunnable implements Runnable {
    final Podcast24410 podcast;
    final AudioItem track;

    Podcast24410ShowTrackInfoRunnable (Podcast24410 podcast, AudioItem track) {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void run() {
        // Same display as the lookup callback, but with artist, album and year always empty.
        // startTrackInfoDismissTimer runs before the fields are set.
        podcast.removeDialog(3);
        podcast.cancelTrackInfoWait();
        podcast.startTrackInfoDismissTimer();
        podcast.trackInfoTitle = track.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        podcast.updateTrackInfoWithLogo();
        // The flag is set only after the fields and views are updated, just before the dialog is
        // requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
