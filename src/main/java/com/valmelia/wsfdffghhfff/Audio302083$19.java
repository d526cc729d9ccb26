package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Runnable used to display a 'Toast' stating that track information couldn't be obtained.
 */
final class Audio302083$19 implements Runnable {
    final Audio302083 this$0;

    Audio302083$19(Audio302083 paramAudio302083)
    {
        this.this$0 = paramAudio302083;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on failure too, as in the other track info callbacks.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
