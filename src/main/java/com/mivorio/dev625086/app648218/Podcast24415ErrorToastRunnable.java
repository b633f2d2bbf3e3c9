/*
 * Runnable for a failed track-info fetch on Podcast24415: it closes dialog 3 and shows a long
 * toast using the activity as context.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24415ErrorToastRunnable implements Runnable {
	final Podcast24415 podcast;
	
	Podcast24415ErrorToastRunnable(Podcast24415 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
