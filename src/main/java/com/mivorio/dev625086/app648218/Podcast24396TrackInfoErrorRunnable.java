/*
 * Ends a failed track-info request by removing the TRACK_INFO_WAIT_DIALOG_ID dialog and then
 * showing the unable_to_get_track_info string as a long toast. Every track field is left as it
 * was.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24396TrackInfoErrorRunnable implements Runnable {
    final Podcast24396 activity;

    Podcast24396TrackInfoErrorRunnable(Podcast24396 podcast24396) {
        this.activity = podcast24396;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Podcast24396.TRACK_INFO_WAIT_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
