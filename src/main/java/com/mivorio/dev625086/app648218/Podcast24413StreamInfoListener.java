package com.mivorio.dev625086.app648218;

final class Podcast24413StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24413 this$0;
    final AudioItem val$ai;

    Podcast24413StreamInfoListener(Podcast24413 podcast24413, AudioItem audioItem) {
        this.this$0 = podcast24413;
        this.val$ai = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo si) {
        this.this$0.showTrackInfo(this.val$ai, si);
    }

    @Override
    public final void onError(String result, int responseCode) {
        // Only response codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.lastBadHtml = result;
        }
    }
}
