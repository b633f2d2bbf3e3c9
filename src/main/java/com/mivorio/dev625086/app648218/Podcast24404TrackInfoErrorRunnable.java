/*
 * Handles a failed Podcast24404 track-info lookup. It holds only the owner and changes none of its
 * track fields.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24404TrackInfoErrorRunnable
    implements Runnable
{
    final Podcast24404 owner;
    
    Podcast24404TrackInfoErrorRunnable(Podcast24404 owner_)
    {
        this.owner = owner_;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, then the failure is shown as a long toast.
        this.owner.removeDialog(3);
        // The owner serves as the toast's context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
