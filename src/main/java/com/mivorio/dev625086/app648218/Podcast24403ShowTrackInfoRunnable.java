/*
 * Shows dialog 2 of Podcast24403 for one audio item with only the item's title and description. It
 * uses the static helpers clearTrackInfo, hideTrackProgress and refreshTrackView.
 */
package com.mivorio.dev625086.app648218;

//Anonymous class
final class Podcast24403ShowTrackInfoRunnable
implements Runnable {
final Podcast24403 owner;
final AudioItem item;

Podcast24403ShowTrackInfoRunnable(Podcast24403 parent, AudioItem item) {
 owner = parent;
 this.item = item;
}

@Override
public final void run() {
 owner.removeDialog(3);
 Podcast24403.clearTrackInfo(owner);
 // Called here before the fields are set, but in the result callback it is the last call before
 // showDialog.
 Podcast24403.hideTrackProgress(owner);
 owner.trackTitle = item.title;
 owner.trackArtist = "";
 owner.trackAlbum = "";
 owner.trackYear = "";
 owner.trackShoutcast = "";
 owner.trackDescription = item.description;
 Podcast24403.refreshTrackView(owner);
 owner.showingTrackInfo = true;
 owner.showDialog(2);
}
}
