/*
 * Tells the user that track info could not be fetched, by dismissing dialog 3 and showing a long
 * toast with the matching message.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302090UnableToGetInfoRunnable implements Runnable
{
   Audio302090UnableToGetInfoRunnable(Audio302090 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio302090 owner;
}
