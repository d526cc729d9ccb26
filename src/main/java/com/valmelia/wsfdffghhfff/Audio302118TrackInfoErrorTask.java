/*
 * Removes dialog 3, then shows a long toast that track info could not be obtained; track fields
 * stay unchanged.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302118TrackInfoErrorTask
	implements Runnable
{

	Audio302118TrackInfoErrorTask(Audio302118 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio302118 owner;
}
