/*
 * Turns a finished track-info lookup for one audio item into the Podcast24397 track-info dialog.
 * Every call clears the activity's track fields and fills title, artist, album, year and
 * description. Shoutcast is always left blank. The views are then refreshed and DIALOG_TRACK_INFO
 * is opened.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24397TrackInfoResultCallback implements TrackInfoCallback {
    final Podcast24397 podcast;
    final AudioItem item;

    Podcast24397TrackInfoResultCallback(final Podcast24397 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Null trackInfo blanks artist, album and year rather than keeping the previous track's
     * values. Dialog 3 is removed first, and dialog 2 is shown only after all fields are set.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast24397.DIALOG_GETTING_TRACK_INFO);
        this.podcast.clearTrackInfo();
        // The item title is set first and is kept unless the tags carry a non-empty title. For
        // example, a null or zero-length tag title leaves the item's title in place, while a tag
        // title of Intro replaces it.
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            // A title in the tags stands for the item's own.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                this.podcast.trackTitle = trackInfo.title;
            }
            // Tag values are assigned as given, without the blank fallback used when trackInfo is
            // missing, so a null artist, album or year stays null.
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        }
        else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(Podcast24397.DIALOG_TRACK_INFO);
    }
}
