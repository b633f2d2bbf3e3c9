package com.mivorio.dev625086.app648218;

/**
 * Passes stream info for item to Podcast24394. Error codes -1 and -3 keep the text in
 * lastBadHtml; other codes are ignored.
 */
final class Podcast24394StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final  AudioItem item;
    final  Podcast24394 podcast;


    Podcast24394StreamInfoListener(Podcast24394 this$0, AudioItem p_item) {
        podcast = this$0;
        item = p_item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -1 || i == -3) {
            podcast.lastBadHtml = s;
        }
    }
}
