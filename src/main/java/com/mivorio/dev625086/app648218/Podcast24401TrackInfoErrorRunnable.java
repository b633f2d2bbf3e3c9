/*
 * Reports a failed track-info lookup for Podcast24401 and changes no track field. It holds only
 * the activity.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

/**
 * Replaces the dialog with id 3 by a long toast.
 */
final class Podcast24401TrackInfoErrorRunnable implements Runnable {
    final Podcast24401 podcast;

    Podcast24401TrackInfoErrorRunnable(Podcast24401 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
