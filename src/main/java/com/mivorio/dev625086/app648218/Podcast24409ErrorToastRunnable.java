/*
 * Runnable that closes the DIALOG_PROGRESS_INFO dialog on podcast and then shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24409ErrorToastRunnable implements Runnable {
    final Podcast24409 podcast;

    Podcast24409ErrorToastRunnable(Podcast24409 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast24409.DIALOG_PROGRESS_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
