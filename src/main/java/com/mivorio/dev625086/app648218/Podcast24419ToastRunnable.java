/*
 * Runnable for Podcast24419's failure path: it uses the screen as the Toast context and leaves
 * every track-info field and flag unchanged.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

/**
 * Drops dialog 3 and reports that track info could not be fetched.
 */
final class Podcast24419ToastRunnable implements Runnable {
	
	final Podcast24419 podcast;
	
	Podcast24419ToastRunnable(Podcast24419 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}


}
