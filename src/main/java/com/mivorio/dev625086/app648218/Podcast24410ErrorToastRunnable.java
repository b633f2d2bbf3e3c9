/*
 * Error path of a track-info request on Podcast24410: a Runnable whose only state is the activity
 * it acts on, which also serves as the Context the toast is made with.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24410ErrorToastRunnable implements Runnable {
    final Podcast24410 podcast;

    Podcast24410ErrorToastRunnable (Podcast24410 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info could not be fetched.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
