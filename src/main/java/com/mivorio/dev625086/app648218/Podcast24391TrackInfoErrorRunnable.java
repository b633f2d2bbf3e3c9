/*
 * Ends a failed track-info fetch without showing the info dialog; it sets none of the activity's
 * track-info fields, so those keep whatever values they last held.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final     class Podcast24391TrackInfoErrorRunnable implements Runnable {
    final Podcast24391 activity;

    Podcast24391TrackInfoErrorRunnable(Podcast24391 podcast24391) {
        this.activity = podcast24391;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
