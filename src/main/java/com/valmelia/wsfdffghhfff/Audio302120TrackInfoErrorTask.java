/*
 * Removes dialog 3 and shows a long toast that track info could not be obtained, without opening
 * dialog 2.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302120TrackInfoErrorTask implements Runnable {
	final Audio302120 owner;

	Audio302120TrackInfoErrorTask(Audio302120 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Track info fields are left unchanged here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
