/*
 * Runnable that reports a failed track-info fetch on Podcast24413: it removes dialog 3 and shows a
 * long toast with the activity as context, changing no track-info fields.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24413ErrorToastRunnable implements Runnable {
    final Podcast24413 podcast;

    Podcast24413ErrorToastRunnable(Podcast24413 podcast24413) {
        this.podcast = podcast24413;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
