/*
 * Runs after a failed Podcast24399 track-info lookup. It holds only the activity and touches no
 * track field.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24399TrackInfoErrorRunnable implements Runnable {
	Podcast24399TrackInfoErrorRunnable(Podcast24399 podcast) {
		this.podcast = podcast;
	}

	final Podcast24399 podcast;

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the details dialog.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
