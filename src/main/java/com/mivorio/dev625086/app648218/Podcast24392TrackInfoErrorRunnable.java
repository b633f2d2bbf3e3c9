package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24392TrackInfoErrorRunnable
		implements Runnable
{
	
	Podcast24392TrackInfoErrorRunnable(Podcast24392 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Podcast24392 podcast;
}
