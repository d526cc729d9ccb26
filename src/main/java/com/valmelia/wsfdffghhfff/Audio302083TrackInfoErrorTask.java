package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Runnable used to display a 'Toast' stating that track information couldn't be obtained.
 */
final class Audio302083TrackInfoErrorTask implements Runnable {
    final Audio302083 owner;

    Audio302083TrackInfoErrorTask(Audio302083 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on failure too, as in the other track info callbacks.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
