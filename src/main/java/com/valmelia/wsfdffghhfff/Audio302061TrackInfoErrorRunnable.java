/*
 * Runnable that removes the owner's managed dialog id 3, then shows the unable-to-get-track-info
 * message as a long toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302061TrackInfoErrorRunnable implements Runnable
{

    final Audio302061 owner;

    Audio302061TrackInfoErrorRunnable(Audio302061 owner) {this.owner = owner;}

    @Override
    public final void run()
    {
        // removeDialog also drops the cached dialog instance.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
