/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302105TrackInfoErrorTask
	implements Runnable
{
	
		Audio302105TrackInfoErrorTask(Audio302105 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio302105 owner;
}
