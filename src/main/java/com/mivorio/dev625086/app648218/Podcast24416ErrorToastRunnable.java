/*
 * Runnable that reports a failed track-info fetch on Podcast24416 with a long toast, using the
 * activity as the Toast context.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24416ErrorToastRunnable implements Runnable {

	final Podcast24416 podcast;
	Podcast24416ErrorToastRunnable(Podcast24416 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a toast; the track info fields are left as they were.
		podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
