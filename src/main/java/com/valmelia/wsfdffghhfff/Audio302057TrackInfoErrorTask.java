/*
 * Dismisses the progress dialog with id 3 on the owning activity, then shows a long toast saying
 * track info could not be obtained.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302057TrackInfoErrorTask implements Runnable {
    final Audio302057 outer;

    Audio302057TrackInfoErrorTask(Audio302057 owner)
    {
      this.outer = owner;
    }

    @Override
    public final void run()
    {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
