package com.mivorio.dev625086.app648218;

final class Podcast24395$16
        implements TrackInfoCallback
{

    final Podcast24395 owner;
    final AudioItem item;

    Podcast24395$16(Podcast24395 activity, AudioItem item)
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
        owner.removeDialog(3);
        Podcast24395.access$4700(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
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
        Podcast24395.access$4500(owner);
        owner.showingTrackInfo = true;
        Podcast24395.access$4900(owner);
        owner.showDialog(2);
    }
}
