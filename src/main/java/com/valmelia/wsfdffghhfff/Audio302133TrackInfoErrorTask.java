/*
 * Reports a failed track-info lookup with a long toast. The owner's track-info fields and its
 * showingTrackInfo flag are left as they were.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302133TrackInfoErrorTask
    implements Runnable
{
    final Audio302133 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio302133TrackInfoErrorTask(Audio302133 owner)
    {
        this.owner = owner;
    }
}
