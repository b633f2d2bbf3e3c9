package com.mivorio.dev625086.app648218;

/**
 * Forwards remote stream info to the owning activity.
 */
final class Podcast24401$15 implements RemoteTrackInfoTask.Listener {
    final Podcast24401 podcast;
    final AudioItem item;

    Podcast24401$15(Podcast24401 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Podcast24401.fetchTrackInfo(podcast, item, streamInfo);
    }

    @Override
    public final void onError(String message, int jumpAns) {
        // Only codes -3 and -1 keep the message as lastBadHtml. Other codes are ignored.
        if ((jumpAns == -3) || (jumpAns == -1)) {
            podcast.lastBadHtml = message;
        }
    }
}
