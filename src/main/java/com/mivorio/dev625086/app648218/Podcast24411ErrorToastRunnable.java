/*
 * Error path of a track-info request on Podcast24411, holding only that activity, which is also
 * the Context the toast is made with.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long error toast.
 */
final class Podcast24411ErrorToastRunnable implements Runnable
{
	final Podcast24411 podcast;

	Podcast24411ErrorToastRunnable(Podcast24411 context)
	{
		podcast = context;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast24411.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
