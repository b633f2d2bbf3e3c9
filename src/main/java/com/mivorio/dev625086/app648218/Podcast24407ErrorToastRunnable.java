/*
 * Ends a failed track-info lookup on Podcast24407 by closing dialog 3 and showing a long toast. No
 * track fields change.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

final class Podcast24407ErrorToastRunnable implements Runnable {
  final Podcast24407 act;

  Podcast24407ErrorToastRunnable(Podcast24407 act) {
    super();
    this.act = act;
  }

  @Override
  public final void run() {
    act.removeDialog(3);
    Toast.makeText(act, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
