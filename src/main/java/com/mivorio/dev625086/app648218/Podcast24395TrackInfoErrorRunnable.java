/*
 * Runnable that closes GET_STREAM_METADATA_DIALOG and shows a long toast; it leaves the track-info
 * fields and showingTrackInfo as they were.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24395TrackInfoErrorRunnable
        implements Runnable
{

    final Podcast24395 owner;

    Podcast24395TrackInfoErrorRunnable(Podcast24395 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Podcast24395.GET_STREAM_METADATA_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
