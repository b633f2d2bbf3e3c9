package com.mivorio.dev625086.app648218;

final class Podcast24395$17
        implements Runnable
{

    final Podcast24395 owner;
    final AudioItem item;

    Podcast24395$17(Podcast24395 podcast24395, AudioItem audioitem)
    {
        owner = podcast24395;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Podcast24395.access$4700(owner);
        Podcast24395.access$4900(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast24395.access$4500(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
