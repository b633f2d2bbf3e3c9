/*
 * Listener given to a RemoteTrackInfoTask for one track of Podcast24418. onStreamInfo forwards the
 * captured track and the result to showTrackInfo; onError never shows anything to the user.
 */
package com.mivorio.dev625086.app648218;

/**
 * Passes the result of the {@link RemoteTrackInfoTask} to the Activity's Track Info dialog.
 */
final class Podcast24418StreamInfoListener implements RemoteTrackInfoTask.Listener {
    final Podcast24418 owner;
    /**
     * Track containing the description to show in the Track Description dialog.
     */
    final AudioItem track;

    Podcast24418StreamInfoListener(final Podcast24418 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The track passed is the one captured at construction, not looked up again.
        owner.showTrackInfo(track, streamInfo);
    }

    @Override public final void onError(final String html, final int errorCode) {
        // Only codes -3 and -1 keep the returned HTML on the owner; any other error code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
