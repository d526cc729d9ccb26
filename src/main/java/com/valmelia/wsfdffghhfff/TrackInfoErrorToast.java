/*
 * Removes dialog 3 from the Audio302115 that owns it, then shows a long toast saying track info
 * could not be retrieved.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
   final Audio302115 audio;

   TrackInfoErrorToast(Audio302115 owner)
   {
      audio = owner;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
