/*
 * Closes dialog 3 on the podcast screen and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24408ErrorToastRunnable implements Runnable {
  final Podcast24408 podcast;


    Podcast24408ErrorToastRunnable(Podcast24408 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
