/*
 * Receives the loaded TrackInfo for one AudioItem and shows it in the owner's dialog 2. Title and
 * description always come from the item, artist, album and year from the info when there is one,
 * and shoutcast is always blanked.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24420TrackInfoLoadCallback
    implements TrackInfoCallback {
  final AudioItem item;

  final Podcast24420 owner;

  Podcast24420TrackInfoLoadCallback(final Podcast24420 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed first. All info fields are set and formatted before dialog 2 is prepared
    // and shown.
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.infoTitle = item.title;
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
    }
    else {
      // A null info still shows the dialog, with a blank artist, album and year.
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.formatTrackInfo();
    owner.showingTrackInfo = true;
    // Unlike the default runnable, this prepares the dialog only after formatTrackInfo has run on
    // the final values.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
