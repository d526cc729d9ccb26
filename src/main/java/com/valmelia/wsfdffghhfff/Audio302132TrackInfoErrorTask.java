/*
 * Runnable that removes dialog 3 and then shows unable_to_get_track_info as a long toast, using
 * the owner as the toast's Context.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302132TrackInfoErrorTask implements Runnable
{
    final Audio302132 owner;
    
	Audio302132TrackInfoErrorTask(final Audio302132 owner)
	{
		super();
		this.owner = owner;
	}


	@Override
	public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
