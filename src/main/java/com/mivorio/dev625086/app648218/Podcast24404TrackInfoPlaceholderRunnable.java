/*
 * Closes dialog 3 on its Podcast24404 owner and opens dialog 2 for the given item, using no
 * fetched data. run() first clears and prepares the owner's track-info state, then writes all six
 * trackInfo* fields, then refreshes them, and only then sets the flag and shows the dialog.
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * stay empty.
 */
final class Podcast24404TrackInfoPlaceholderRunnable
    implements Runnable
{
    final Podcast24404 owner;
    final AudioItem item;
    
    Podcast24404TrackInfoPlaceholderRunnable(Podcast24404 owner_, AudioItem item_)
    {
        this.owner = owner_;
        this.item = item_;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Unlike Podcast24404TrackInfoLoadedCallback, the dialog is prepared before the fields are
        // filled.
        this.owner.prepareTrackInfoDialog();
        
        this.owner.trackInfoTitle = this.item.title;
        // Empty strings rather than null, so the artist, album, year and shoutcast values of an
        // earlier track never stay on the owner.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        
        // Runs after all six assignments, so the refresh reads this item's values.
        this.owner.refreshTrackInfoFields();
        
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
