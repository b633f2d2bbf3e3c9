/*
 * Finishes a tag lookup on Podcast24407. It fills the track fields from the item and the
 * TrackInfo, sets the flag, shows the info panel, and opens dialog 2. Nothing is written back to
 * the playlist.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24407TrackInfoLoadedCallback implements TrackInfoCallback {
  final Podcast24407 act;

  final AudioItem item;

  Podcast24407TrackInfoLoadedCallback(Podcast24407 act, AudioItem item) {
    super();
    this.act = act;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed first. Dialog 2 is shown last, after every track field is assigned.
    act.removeDialog(3);
    act.hideTrackInfoLoading();
    // The title always comes from the item, never from info.
    act.trackInfoTitle = item.title;
    if (info != null) {
      // Null or empty fields in info pass through unchanged. There is no fallback to the item's
      // own artist, album or year.
      act.trackInfoArtist = info.artist;
      act.trackInfoAlbum = info.album;
      act.trackInfoYear = info.year;
    } else {
      act.trackInfoArtist = "";
      act.trackInfoAlbum = "";
      act.trackInfoYear = "";
    }
    act.trackInfoShoutcast = "";
    act.trackInfoDescription = item.description;
    act.clearTrackInfoFields();
    act.showingTrackInfo = true;
    // Shown after the fields and flag are set, the reverse of the order used in
    // Podcast24407TrackInfoFallbackTask.
    act.showTrackInfoPanel();
    act.showDialog(2);
  }
}
