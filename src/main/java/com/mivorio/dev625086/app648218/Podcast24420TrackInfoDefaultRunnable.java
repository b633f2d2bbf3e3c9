/*
 * Fills the owner's track-info fields from the AudioItem alone and opens dialog 2, after removing
 * dialog 3 and clearing the owner's pending track-info task. It runs without any TrackInfo, so
 * artist, album, year and shoutcast are blank.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24420TrackInfoDefaultRunnable
        implements Runnable {

    final AudioItem item;

    final Podcast24420 owner;

    Podcast24420TrackInfoDefaultRunnable(final Podcast24420 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the title and description; the other fields are blank. Here the
        // dialog is prepared before the fields are set.
        owner.removeDialog(3);

        owner.clearTrackInfoTask();

        owner.prepareTrackInfoDialog();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        // formatTrackInfo runs only after every field is written, so it formats the blank values
        // set just above.
        owner.formatTrackInfo();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
