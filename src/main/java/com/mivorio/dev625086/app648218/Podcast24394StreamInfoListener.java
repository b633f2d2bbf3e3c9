/*
 * Holds the Podcast24394 and the item one remote request was made for, so its result reaches that
 * activity alongside the right item.
 */
package com.mivorio.dev625086.app648218;

/**
 * Passes stream info for item to Podcast24394. Error codes -1 and -3 keep the text in
 * lastBadHtml; other codes are ignored.
 */
final class Podcast24394StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final  AudioItem item;
    final  Podcast24394 podcast;


    Podcast24394StreamInfoListener(Podcast24394 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The result is passed on unchecked, null included.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int error) {
        if(error == -1 || error == -3) {
            podcast.lastBadHtml = message;
        }
    }
}
