/*
 * Runnable for a failed track-info lookup. It leaves the owner's track-info fields and pending
 * state unchanged, and because it shows a Toast it should run on the UI thread.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long error toast.
 */
final class Audio302098TrackInfoErrorTask implements Runnable
{
   final Audio302098 outer;
   
   Audio302098TrackInfoErrorTask(Audio302098 owner)
   {
      this.outer = owner;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
