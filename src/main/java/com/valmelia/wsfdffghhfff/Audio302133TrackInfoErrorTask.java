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
        // Closes dialog 3. Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio302133TrackInfoErrorTask(Audio302133 owner)
    {
        this.owner = owner;
    }
}
