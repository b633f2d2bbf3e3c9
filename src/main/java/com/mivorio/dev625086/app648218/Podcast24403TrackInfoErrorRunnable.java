/*
 * After a failed Podcast24403 lookup, removes dialog 3 and shows unable_to_get_track_info as a
 * long toast, with no track field changed.
 */
package com.mivorio.dev625086.app648218;

import android.widget.Toast;

//Anonymous class
final class Podcast24403TrackInfoErrorRunnable
implements Runnable {
final Podcast24403 owner;

Podcast24403TrackInfoErrorRunnable(Podcast24403 parent) {
 owner = parent;
}

@Override
public final void run() {
 owner.removeDialog(3);
 Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
