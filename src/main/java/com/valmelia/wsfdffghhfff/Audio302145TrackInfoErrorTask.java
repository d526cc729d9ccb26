/*
 * Removes dialog 3 from the owner, then shows the unable_to_get_track_info string as a long toast.
 * No other owner state changes.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302145TrackInfoErrorTask implements Runnable
{

  final Audio302145 owner;


  Audio302145TrackInfoErrorTask(Audio302145 owner)
  {
    this.owner = owner;
    
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
