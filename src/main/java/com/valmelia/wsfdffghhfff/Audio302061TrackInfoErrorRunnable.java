package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302061TrackInfoErrorRunnable implements Runnable
{

    final Audio302061 audio;

    Audio302061TrackInfoErrorRunnable(Audio302061 owner) {this.audio = owner;}

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
