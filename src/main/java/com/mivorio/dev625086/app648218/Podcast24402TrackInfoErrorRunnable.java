/*
 * For a failed Podcast24402 track-info lookup, shows unable_to_get_track_info as a long toast and
 * touches no track field.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24402TrackInfoErrorRunnable implements Runnable {
    final Podcast24402 owner;

    Podcast24402TrackInfoErrorRunnable(Podcast24402 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
