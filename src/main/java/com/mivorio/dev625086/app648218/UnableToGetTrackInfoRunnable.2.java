package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Podcast24398 podcast;

    UnableToGetTrackInfoRunnable(Podcast24398 p) {
        podcast = p;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
