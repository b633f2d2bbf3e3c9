/*
 * Runnable that removes dialog 3 and shows a long toast that the track info could not be fetched;
 * no track-info field changes.
 */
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
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Podcast24392 podcast;
}
