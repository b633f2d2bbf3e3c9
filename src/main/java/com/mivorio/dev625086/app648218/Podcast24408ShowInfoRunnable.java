/*
 * Shows dialog 2 with track info built only from the track's own title and description, with
 * artist, album, year and shoutcast fields set blank.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24408ShowInfoRunnable implements Runnable {
    final Podcast24408 podcast;
    final AudioItem track;

    Podcast24408ShowInfoRunnable(Podcast24408 podcast, AudioItem track) {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void run() {
        // The reset and the view refresh run before the fields are filled in. After that,
        // updateTrackInfoDisplay is what shows the new values.
        podcast.removeDialog(3);
        Podcast24408.resetTrackInfo(podcast);
        Podcast24408.refreshTrackInfoView(podcast);
        podcast.trackInfoTitle = track.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        Podcast24408.updateTrackInfoDisplay(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
