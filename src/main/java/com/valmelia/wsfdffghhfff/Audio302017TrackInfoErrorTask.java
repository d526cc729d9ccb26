/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302017TrackInfoErrorTask implements Runnable
{
    final Audio302017 owner;
    
    Audio302017TrackInfoErrorTask(Audio302017 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
