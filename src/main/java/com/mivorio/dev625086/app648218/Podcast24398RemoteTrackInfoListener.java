/*
 * Carries the result of a remote stream-info request for one audio item back to Podcast24398.
 * Stream info goes to showTrackInfo together with the item. Errors reach onError, where the switch
 * decides whether the URL is kept in lastBadHtml.
 */
package com.mivorio.dev625086.app648218;

final class Podcast24398RemoteTrackInfoListener implements RemoteTrackInfoTask.Listener {

    final Podcast24398 podcast;
    final AudioItem item;

    Podcast24398RemoteTrackInfoListener(Podcast24398 p, AudioItem i) {
        podcast = p;
        item = i;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -1 and -3 keep the returned string in lastBadHtml; -2 and every other code are
        // ignored.
        switch (errorCode) {
            case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
            case RemoteTrackInfoTask.ERROR_HTTP:
                podcast.lastBadHtml = url;
                break;
            // ERROR_NETWORK falls through to default, so it changes nothing.
            case RemoteTrackInfoTask.ERROR_NETWORK:
            default:
                break;
        }
    }
}
