/*
 * Ends a failed track-info lookup on Podcast24406 by closing dialog 3 and showing a long toast. No
 * trackInfo fields change.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24406ErrorToastRunnable implements Runnable
{
  final Podcast24406 podcast;

  Podcast24406ErrorToastRunnable(Podcast24406 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
