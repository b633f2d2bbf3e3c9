/*
 * Opens dialog 2 of Podcast24398 for one audio item without lookup data, after removing dialog 3.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24398TrackInfoDialogRunnable implements Runnable {

    final Podcast24398 podcast;
    final AudioItem item;

    Podcast24398TrackInfoDialogRunnable(Podcast24398 p, AudioItem i) {
        podcast = p;
        item = i;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's title and description; every other field is blank.
        podcast.removeDialog(3);
        Podcast24398.resetTrackInfo(podcast);
        // Here the dialog is prepared right after the reset and before the fields are set, which
        // is the reverse of the order in Podcast24398TrackInfoDialogCallback.
        Podcast24398.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24398.refreshTrackInfoView(podcast);
        // Set before showDialog, as in the callback.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
