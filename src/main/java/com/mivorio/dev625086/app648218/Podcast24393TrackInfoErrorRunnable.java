/*
 * Runnable for a failed track-info fetch on a Podcast24393; it leaves every track-info field and
 * the showingTrackInfo flag untouched.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24393TrackInfoErrorRunnable implements Runnable {

    final Podcast24393 podcast;

    Podcast24393TrackInfoErrorRunnable(Podcast24393 podcast) {
        this.podcast = podcast;
    }

    /**
     * Removes dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
