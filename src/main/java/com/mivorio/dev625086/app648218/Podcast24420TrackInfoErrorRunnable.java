/*
 * Removes dialog 3 when track info cannot be loaded and reports the failure with a long toast,
 * leaving the owner's info fields as they were.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24420TrackInfoErrorRunnable
        implements Runnable {
    final Podcast24420 owner;

    Podcast24420TrackInfoErrorRunnable(final Podcast24420 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
