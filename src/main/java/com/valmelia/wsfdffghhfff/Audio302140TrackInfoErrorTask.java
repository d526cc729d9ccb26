/*
 * Runnable that reports a failed track-info lookup with a long toast. The owner's info fields and
 * flags stay untouched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302140TrackInfoErrorTask implements Runnable {
	
	final Audio302140 owner;
	
	Audio302140TrackInfoErrorTask(Audio302140 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 first.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
