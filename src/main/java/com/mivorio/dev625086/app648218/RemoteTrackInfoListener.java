package com.mivorio.dev625086.app648218;

final class RemoteTrackInfoListener implements RemoteTrackInfoTask.Listener {

    final Podcast24398 podcast;
    final AudioItem item;

    RemoteTrackInfoListener(Podcast24398 p, AudioItem i) {
        podcast = p;
        item = i;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Podcast24398.showTrackInfo(podcast, item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -1 and -3 keep the returned string in lastBadHtml; -2 and every other code are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                podcast.lastBadHtml = str;
                break;
            case -2:
            default:
                break;
        }
    }
}
