/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302094TrackInfoErrorTask
	implements Runnable
{

	final Audio302094 owner;

	Audio302094TrackInfoErrorTask(Audio302094 owner)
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
