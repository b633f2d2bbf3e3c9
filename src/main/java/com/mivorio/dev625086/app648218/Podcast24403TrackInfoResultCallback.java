/*
 * Fills the track fields of Podcast24403 from a finished lookup for one audio item and opens
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev625086.app648218;

//Anonymous class
final class Podcast24403TrackInfoResultCallback
implements TrackInfoCallback {
final Podcast24403 owner;
final AudioItem item;

Podcast24403TrackInfoResultCallback(Podcast24403 parent, AudioItem item) {
 owner = parent;
 this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
 owner.removeDialog(3);
 Podcast24403.clearTrackInfo(owner);
 // A missing or empty tag title falls back to the item title.
 owner.trackTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
 // Without info, artist, album and year are blank rather than kept from a previous track.
 if (info == null) {
     owner.trackArtist = "";
     owner.trackAlbum = "";
     owner.trackYear = "";
 } else {
     owner.trackArtist = info.artist;
     owner.trackAlbum = info.album;
     owner.trackYear = info.year;
 }
 // Shoutcast is blank whether or not info arrived.
 owner.trackShoutcast = "";
 owner.trackDescription = item.description;
 // The view is refreshed from the fields just set. hideTrackProgress runs after showingTrackInfo
 // is raised, and then the dialog opens.
 Podcast24403.refreshTrackView(owner);
 owner.showingTrackInfo = true;
 Podcast24403.hideTrackProgress(owner);
 owner.showDialog(2);
}
}
