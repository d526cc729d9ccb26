/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner as
 * Context; no track-info field changes.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302129TrackInfoErrorTask implements Runnable {

  final Audio302129 owner;

  Audio302129TrackInfoErrorTask(Audio302129 owner) {
      super();
      this.owner = owner;
  }

  @Override
  public final void run() {
      owner.removeDialog(3);
    Toast.makeText(
      owner,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).
    show        ();
    }
}
