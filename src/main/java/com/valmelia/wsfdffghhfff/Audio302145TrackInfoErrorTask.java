package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302145TrackInfoErrorTask implements Runnable
{

  final Audio302145 audio;


  Audio302145TrackInfoErrorTask(Audio302145 owner)
  {
    audio = owner;
    
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
