/*
 * Runnable that drops the owner's dialog id 3 and shows the unable-to-get-track-info message as a
 * long toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302062TrackInfoErrorTask implements Runnable {

	final Audio302062 owner;
	
	Audio302062TrackInfoErrorTask(Audio302062 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The owner serves as the toast's Context.
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
