/*
 * Relays a remote stream-info outcome for one audio item to Podcast24404. Success calls
 * showTrackInfo, and some errors store the returned HTML in lastTrackInfoHtml rather than in the
 * lastBadHtml used by the other listeners.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24404RemoteTrackInfoListener
    implements RemoteTrackInfoTask.Listener
{
    final Podcast24404 owner;
    final AudioItem item;
    
    Podcast24404RemoteTrackInfoListener(Podcast24404 owner_, AudioItem item_)
    {
        this.owner = owner_;
        this.item = item_;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errCode)
    {
        // Only error codes -3 and -1 keep the returned HTML on the owner; all other codes are
        // ignored here.
        if (errCode == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || errCode == RemoteTrackInfoTask.ERROR_HTTP) {
            // Replaces any HTML stored earlier.
            this.owner.lastTrackInfoHtml = html;
        }
    }
}
