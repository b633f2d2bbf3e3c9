/*
 * Runnable fallback that shows the track-info dialog for one AudioItem on Podcast24412 without
 * looked-up tags. It closes dialog 3, calls the activity's static clear and playback-control
 * helpers, overwrites every trackInfo field so nothing from a previous track survives, refreshes
 * the view and then opens dialog 2.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24412ShowTrackInfoRunnable implements Runnable {
    final Podcast24412 podcast;
    final AudioItem item;
    
    Podcast24412ShowTrackInfoRunnable( final Podcast24412 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Fallback that shows only the item's title and description with all other fields empty.
     * Playback controls are updated before showingTrackInfo is set here.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast24412.clearTrackInfo(this.podcast);
        Podcast24412.updatePlaybackControls(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        // Description comes from the item itself, not from a lookup.
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24412.updateTrackInfoView(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
