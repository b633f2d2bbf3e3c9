/*
 * Keeps the activity and the one audio item the request was made for, so that either callback can
 * act on them later. A stream result is passed to showTrackInfo together with that item, and a
 * failure may leave its URI in the activity's lastBadHtml field.
 */
package com.mivorio.dev625086.app648218;

/**
 * Listener for one audio item's remote track-info request. Stream info is passed on to the
 * activity.
 */
final class Podcast24396StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24396 activity;
    final AudioItem audioItem;

    Podcast24396StreamInfoListener(Podcast24396 podcast24396, AudioItem audioItem) {
        this.activity = podcast24396;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only error codes -3 and -1 record the failing stream URI on the activity. Other errors
        // are ignored.
        if ((errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE) || (errorCode == RemoteTrackInfoTask.ERROR_HTTP)) {
            // Overwrites any URI stored earlier, so after several failures of these two kinds the
            // last one's URI remains.
            this.activity.lastBadHtml = streamUri;
        }
    }
}
