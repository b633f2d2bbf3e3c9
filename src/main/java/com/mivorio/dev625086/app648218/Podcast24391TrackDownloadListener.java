/*
 * Ties one remote track-info request to the activity and item it was made for: a result goes to
 * the activity's showTrackInfo with that item, and some errors leave their message in the
 * activity's lastBadHtml field.
 */
package com.mivorio.dev625086.app648218;

/**
 * Handles the remote track-info request for one item.
 */
final     class Podcast24391TrackDownloadListener implements RemoteTrackInfoTask.Listener {
    final AudioItem item;
    final Podcast24391 activity;

    Podcast24391TrackDownloadListener(Podcast24391 podcast24391, AudioItem audioItem) {
        this.activity = podcast24391;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String message, int error) {
        // Only errors -1 and -3 store the returned string on the activity. All other errors are
        // ignored.
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
