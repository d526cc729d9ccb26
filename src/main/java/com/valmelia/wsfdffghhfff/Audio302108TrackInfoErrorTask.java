/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
  * Displays an error message.
  */
final class Audio302108TrackInfoErrorTask
  implements Runnable {

  Audio302108TrackInfoErrorTask(Audio302108 owner) {
    activity = owner;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  final Audio302108 activity;
}
