/*
 * Rebuilds all of the track-info fields of Podcast24404 for one audio item from a finished lookup.
 * In that order, it then refreshes the fields, raises showingTrackInfo, prepares the dialog and
 * shows it.
 */
package com.mivorio.dev625086.app648218;

/**
 * Shows track info for one item in dialog 2 after removing dialog 3. Title and description always
 * come from the item.
 */
final class Podcast24404TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Podcast24404 owner;
    final AudioItem item;
    
    Podcast24404TrackInfoLoadedCallback(Podcast24404 owner_, AudioItem item_)
    {
        this.owner = owner_;
        this.item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        // Clearing first means a field left unset below cannot show a previous track's value.
        this.owner.clearTrackInfo();
        
        this.owner.trackInfoTitle = this.item.title;
        // With no trackInfo, artist, album and year are set to empty strings, so no values from an
        // earlier track remain.
        if (trackInfo != null) {
            // Tag values are assigned as given, so a null artist, album or year stays null rather
            // than becoming blank.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        
        // Blank on both paths.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        
        this.owner.refreshTrackInfoFields();
        
        this.owner.showingTrackInfo = true;
        // Prepared only after every field is set and the flag is raised.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
