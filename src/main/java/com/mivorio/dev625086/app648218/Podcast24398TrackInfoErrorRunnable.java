/*
 * On a failed track-info lookup, removes dialog 3 of Podcast24398 and shows
 * unable_to_get_track_info as a long toast, leaving the track fields unchanged.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24398TrackInfoErrorRunnable implements Runnable {

    final Podcast24398 podcast;

    Podcast24398TrackInfoErrorRunnable(Podcast24398 p) {
        podcast = p;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
