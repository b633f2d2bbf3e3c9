/*
 * Listener handed to a RemoteTrackInfoTask for one AudioItem on Podcast24412. A successful
 * stream-info result goes with the captured item to showTrackInfo; errors never show anything and
 * only update lastBadHtml for two codes.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24412StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24412 podcast;
    final AudioItem item;
    
    Podcast24412StreamInfoListener( final Podcast24412 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastError, final int n) {
        // Only codes -3 and -1 record the failed url in lastBadHtml. Any other code is dropped.
        if (n != -3 && n != -1) {
            return;
        }
        this.podcast.lastBadHtml = lastError;
    }
}
