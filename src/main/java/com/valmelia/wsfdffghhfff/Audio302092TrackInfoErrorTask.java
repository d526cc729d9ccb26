/*
 * Runnable that closes dialog 3 on its owner activity and shows a long toast saying track info
 * could not be found.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302092TrackInfoErrorTask implements Runnable {
    final Audio302092 outer;

    Audio302092TrackInfoErrorTask(Audio302092 owner)
    {
        outer = owner;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
