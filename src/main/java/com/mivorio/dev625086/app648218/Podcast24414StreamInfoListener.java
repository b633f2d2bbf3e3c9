/*
 * RemoteTrackInfoTask listener for one AudioItem on Podcast24414. Unlike the other listeners in
 * this package it forwards stream info to onTrackInfoReady, and errors only record text in
 * lastBadUrl.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24414StreamInfoListener
implements RemoteTrackInfoTask.Listener {
    final Podcast24414 podcast;
    final AudioItem item;

    Podcast24414StreamInfoListener(Podcast24414 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Hands the stream info and the captured item to the activity.
        this.podcast.onTrackInfoReady(this.item, streamInfo);
    }

    @Override
    public final void onError(String lastBadHtml, int errorCode) {
        // lastBadUrl is kept only for codes -3 and -1; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            // The parameter named lastBadHtml is stored in the lastBadUrl field.
            this.podcast.lastBadUrl = lastBadHtml;
        }
    }
}
