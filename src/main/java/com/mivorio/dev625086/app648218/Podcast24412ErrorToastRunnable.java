/*
 * Runnable error path for a failed track-info lookup on Podcast24412: run removes dialog 3 and
 * posts a long toast with the activity as context, leaving the track-info fields untouched.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24412ErrorToastRunnable implements Runnable {
    final Podcast24412 podcast;

    Podcast24412ErrorToastRunnable( final Podcast24412 podcast) {
        this.podcast = podcast;
    }
    
    /**
     * Closes dialog 3 and tells the user track info could not be fetched.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
