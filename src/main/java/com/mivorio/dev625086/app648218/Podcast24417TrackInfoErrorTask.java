/*
 * Runnable reporting a failed track-info fetch on Podcast24417 with a long toast; the track-info
 * fields and showingTrackInfo are left unchanged.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24417TrackInfoErrorTask implements Runnable
{
	final Podcast24417 podcast;

	Podcast24417TrackInfoErrorTask(Podcast24417 podcast)
	{
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// The activity serves as the Toast context; dialog 3 is removed first.
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
