/*
 * Runnable for a failed track-info fetch on Podcast24414: it removes PROGRESS_DIALOG and shows a
 * long toast with the activity as context; no track-info fields change.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24414ErrorToastRunnable
implements Runnable {
    final Podcast24414 podcast;

    Podcast24414ErrorToastRunnable(Podcast24414 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast24414.PROGRESS_DIALOG);
        // The progress dialog is removed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
