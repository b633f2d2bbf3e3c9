/*
 * Opens dialog 2 on Podcast24407 for an item without a lookup, using only its title and
 * description. Unlike Podcast24407TrackInfoLoadedCallback, the info panel is shown before the
 * fields are assigned.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24407TrackInfoFallbackTask implements Runnable {
  final Podcast24407 act;

  final AudioItem item;

  Podcast24407TrackInfoFallbackTask(Podcast24407 act, AudioItem item) {
    super();
    this.act = act;
    this.item = item;
  }

  @Override
  public final void run() {
    act.removeDialog(3);
    act.hideTrackInfoLoading();
    act.showTrackInfoPanel();
    act.trackInfoTitle = item.title;
    act.trackInfoArtist = "";
    act.trackInfoAlbum = "";
    act.trackInfoYear = "";
    act.trackInfoShoutcast = "";
    act.trackInfoDescription = item.description;
    // Called after all six fields are assigned.
    act.clearTrackInfoFields();
    act.showingTrackInfo = true;
    act.showDialog(2);
  }
}
