package com.mivorio.dev625086.app648218;

final class Podcast24412$15 implements RemoteTrackInfoTask.Listener {
    final Podcast24412 podcast;
    final AudioItem item;
    
    Podcast24412$15( final Podcast24412 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Podcast24412.showTrackInfo(this.podcast,  this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastError, final int n) {
        // Only codes -3 and -1 record the message in lastError. Any other code is dropped.
        if (n != -3 && n != -1) {
            return;
        }
        this.podcast.lastError = lastError;
    }
}
