/*
 * Runs when Podcast24400 cannot obtain track info. It removes dialog 3 first, then shows
 * unable_to_get_track_info in a long toast.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24400TrackInfoErrorRunnable implements Runnable {
  		
  		final Podcast24400 podcast;
  		
  		Podcast24400TrackInfoErrorRunnable(Podcast24400 p) {
  			this.podcast = p;
  		}
  		
  		@Override
  		public final void run() {
  			// Leaves every track info field untouched and only reports the failure.
  			podcast.removeDialog(3);
  			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  		}
  		
  	}
