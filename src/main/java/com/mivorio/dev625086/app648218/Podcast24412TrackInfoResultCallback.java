/*
 * Callback that receives the TrackInfo lookup result for one AudioItem on Podcast24412 and turns
 * it into dialog 2. Title and description always come from the captured item; artist, album and
 * year come from the result when it is non-null.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24412TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24412 podcast;
    final AudioItem item;
    
    Podcast24412TrackInfoResultCallback( final Podcast24412 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Closes dialog 3, fills the track info fields from the item and trackInfo, updates the view
     * and controls, then opens dialog 2.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast24412.clearTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving earlier values.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24412.updateTrackInfoView(this.podcast);
        this.podcast.showingTrackInfo = true;
        // Playback controls are updated after showingTrackInfo becomes true, the reverse of the
        // order in the fallback runnable.
        Podcast24412.updatePlaybackControls(this.podcast);
        this.podcast.showDialog(2);
    }
}
