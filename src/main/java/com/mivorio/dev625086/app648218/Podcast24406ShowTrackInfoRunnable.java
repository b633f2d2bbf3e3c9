/*
 * Closes dialog 3 on Podcast24406 and opens dialog 2 for an item without a lookup. It clears the
 * last item id and cancels the playing-graphics timer first, then fills the track fields and calls
 * updateTrackInfo() before showing the dialog.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24406ShowTrackInfoRunnable implements Runnable
{
  final Podcast24406 podcast;
  final AudioItem item;

  Podcast24406ShowTrackInfoRunnable(Podcast24406 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Done before any field is written, in the same order as Podcast24406TrackInfoResultCallback.
    this.podcast.clearLastItemId();
    this.podcast.cancelPlayingGraphicsTimer();
    // This is the no-lookup path: only the title and description come from the item, and every
    // other field is blanked.
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    // Runs after all six assignments, so it reads this item's values.
    this.podcast.updateTrackInfo();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
