/*
 * Keeps one audio item so that a remote stream-info success can be passed, with that item, to
 * Podcast24401.fetchTrackInfo, and so that an error can leave its URL in lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

/**
 * Forwards remote stream info to the owning activity.
 */
final class Podcast24401StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24401 podcast;
    final AudioItem item;

    Podcast24401StreamInfoListener(Podcast24401 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Unlike the other listeners here, the success path calls fetchTrackInfo rather than
        // showTrackInfo.
        podcast.fetchTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL as lastBadHtml. Other codes are ignored.
        if ((errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE) || (errorCode == RemoteTrackInfoTask.ERROR_HTTP)) {
            podcast.lastBadHtml = url;
        }
    }
}
