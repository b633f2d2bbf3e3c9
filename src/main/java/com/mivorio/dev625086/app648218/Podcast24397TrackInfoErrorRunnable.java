/*
 * Handles a failed track-info lookup for Podcast24397 by closing the DIALOG_GETTING_TRACK_INFO
 * dialog and showing the unable_to_get_track_info string.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24397TrackInfoErrorRunnable implements Runnable {
    final Podcast24397 podcast;

    Podcast24397TrackInfoErrorRunnable(final Podcast24397 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then reports the failure with a long toast. The track fields stay
        // unchanged.
        this.podcast.removeDialog(Podcast24397.DIALOG_GETTING_TRACK_INFO);
        // Uses the activity itself as the toast's context.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
