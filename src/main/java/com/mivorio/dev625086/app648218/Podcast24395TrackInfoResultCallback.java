/*
 * Receives the fetched TrackInfo for one item and shows it in the Podcast24395's
 * STREAM_METADATA_DIALOG, closing GET_STREAM_METADATA_DIALOG first.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24395TrackInfoResultCallback
        implements TrackInfoCallback
{

    final Podcast24395 owner;
    final AudioItem item;

    Podcast24395TrackInfoResultCallback(Podcast24395 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing this item's info. A null trackinfo clears artist,
     * album and year so earlier values do not carry over. Shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Podcast24395.GET_STREAM_METADATA_DIALOG);
        owner.clearTrackInfo();
        // The item's title is set first as the default, which the branch below may replace. For
        // example, a fetched title "Intro" replaces it, while null or "" keeps item.title.
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            // A title in the tags stands for the item's own.
            if(trackinfo.title != null && trackinfo.title.length() > 0)
                owner.trackInfoTitle = trackinfo.title;
            // Values are copied as fetched, so null fields in the TrackInfo reach the views as
            // null.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog comes after the views are refreshed, the reverse of the show
        // runnable's order.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Podcast24395.STREAM_METADATA_DIALOG);
    }
}
