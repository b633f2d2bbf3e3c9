/*
 * Runnable that ends a failed track-info lookup on Podcast24405, using the activity itself as the
 * toast's Context.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24405TrackInfoErrorRunnable implements Runnable {
	final Podcast24405 podcast;
	
	Podcast24405TrackInfoErrorRunnable(final Podcast24405 p) {
		this.podcast = p;
	}

	@Override
	public final void run() {
		// This removes dialog 3 and shows a toast; no track info fields are changed.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
