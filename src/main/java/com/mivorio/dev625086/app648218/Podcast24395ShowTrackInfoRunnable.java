/*
 * Runnable that swaps GET_STREAM_METADATA_DIALOG for STREAM_METADATA_DIALOG on a Podcast24395,
 * showing one item's title and description with no fetched details.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24395ShowTrackInfoRunnable
        implements Runnable
{

    final Podcast24395 owner;
    final AudioItem item;

    Podcast24395ShowTrackInfoRunnable(Podcast24395 podcast24395, AudioItem audioitem)
    {
        owner = podcast24395;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Podcast24395.GET_STREAM_METADATA_DIALOG);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // refreshTrackInfoViews runs only after every field is set, so the views show this item
        // and not the previous one.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast24395.STREAM_METADATA_DIALOG);
    }
}
