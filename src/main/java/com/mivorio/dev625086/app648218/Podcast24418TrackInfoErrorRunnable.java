/*
 * Runnable error path for Podcast24418 that uses the owner activity as the Toast context; no
 * track-info field or showingTrackInfo is touched.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Podcast24418TrackInfoErrorRunnable implements Runnable {
    final Podcast24418 owner;

    Podcast24418TrackInfoErrorRunnable(Podcast24418 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
