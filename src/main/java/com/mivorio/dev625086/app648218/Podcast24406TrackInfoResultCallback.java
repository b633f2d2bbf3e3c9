/*
 * Finishes a tag lookup on Podcast24406. It closes dialog 3, fills the track fields from the item
 * and the TrackInfo, calls updateTrackInfo(), and opens dialog 2. Nothing is written back to the
 * playlist.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24406TrackInfoResultCallback implements TrackInfoCallback
{
  final Podcast24406 podcast;
  final AudioItem item;

  Podcast24406TrackInfoResultCallback(Podcast24406 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    this.podcast.removeDialog(3);
    this.podcast.clearLastItemId();
    // The title always comes from the item, never from ti.
    this.podcast.trackTitle = this.item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track don't
    // remain on display.
    if (ti != null)
    {
      // Copied as they are. A null or empty field in ti passes straight through, with no fallback
      // to the item's values as Podcast24405's callback has.
      this.podcast.trackArtist = ti.artist;
      this.podcast.trackAlbum = ti.album;
      this.podcast.trackYear = ti.year;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }
    // The shoutcast section is blank on this path.
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.updateTrackInfo();
    // The flag is set and the graphics timer cancelled before the dialog is shown.
    this.podcast.showingTrackInfo = true;
    this.podcast.cancelPlayingGraphicsTimer();
    this.podcast.showDialog(2);
  }
}
