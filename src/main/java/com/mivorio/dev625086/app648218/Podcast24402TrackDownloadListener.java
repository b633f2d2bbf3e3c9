/*
 * Sends the remote stream-info outcome for one audio item back to its Podcast24402 owner. Stream
 * info goes to showTrackInfo together with the item, and the HTML returned by some failures goes
 * to lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24402TrackDownloadListener implements RemoteTrackInfoTask.Listener {
    final AudioItem track;
    final Podcast24402 owner;

    Podcast24402TrackDownloadListener(Podcast24402 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(track, streamInfo);
    }

    @Override
    public final void onError(String badHtml, int error) {
        // Only error codes -3 and -1 keep the returned HTML on the owner; other codes drop it.
        if (error == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || error == RemoteTrackInfoTask.ERROR_HTTP) {
            owner.lastBadHtml = badHtml;
        }
    }
}
